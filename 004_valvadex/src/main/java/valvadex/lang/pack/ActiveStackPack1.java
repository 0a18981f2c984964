package valvadex.lang.pack;

/**
 * Active-stack sample. Nothing in the agent fills it yet, so only the common header is sent.
 */
public class ActiveStackPack1 extends AbstractPack {
	public short getPackType() {
		return ACTIVE_STACK;
	}
}
