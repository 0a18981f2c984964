/*
 * Static helpers stamp outgoing packs with identity fields and queue them on the TcpRequestMgr
 * singleton. pcode and oid come from the SecurityMaster instance, and okind and onode come from
 * Configure. Each method then calls either add or addProfile with an integer, a flush flag and the
 * pack. The integer is picked from conf.encrypt_level through a table that differs between
 * methods: level 1 maps to 0 or 1, and level 2 maps to 1 or 2. Some methods ignore the level or
 * use a fixed value. Some methods also overwrite time or set an id, uuid or apType. Which fields
 * are stamped, whether a null pack is tolerated and the flush value vary, so changing one method's
 * table does not carry over to the others.
 */
package valvadex.agent.data;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ErrorSnapPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.RealtimeUserPack1;
import valvadex.lang.pack.StatErrorPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatUserAgentPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.pack.bsm.BsmRecordPack;
import valvadex.util.CompressUtil;
import valvadex.util.DateUtil;

public class DataPackSender {

    /**
     * Both singletons are fetched once, when this class is initialized; their fields are read
     * again on every call.
     */
    static SecurityMaster secuMaster = SecurityMaster.getInstance();
    static private Configure conf = Configure.getInstance();

    /**
     * Stamps only pcode and apType 1, leaving oid, okind and onode as the caller set them. Maps
     * level 1 to 0, level 2 to 1 and anything else to 2, with flush true.
     */
    public static void sendTest(CounterPack1 pack) {
        if (pack == null) return;

        pack.pcode = secuMaster.PCODE;
        pack.apType = 1;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, true, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
        }
    }

    public static void send(CounterPack1 pack) {
        if (pack == null) return;

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;
        // apType is 6 when Configure.MODE_BSM is set and 1 otherwise. The rest, including the
        // 0/1/2 mapping and flush true, matches sendTest.
        pack.apType = Configure.MODE_BSM ? (short) 6 : (short) 1;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, true, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
        }
    }

    /**
     * Its body is the same as sendTest's: only pcode and apType are set, and flush is true.
     */
    public static void sendSimula(CounterPack1 pack) {
        if (pack == null) return;

        pack.pcode = secuMaster.PCODE;
        pack.apType = 1;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, true, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
        }
    }

    /**
     * Sets all four identity fields but no apType. Uses the 0/1/2 mapping with flush true.
     */
    public static void send(StatGeneralPack pack) {
        if (pack == null)
            return;

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, true, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
        }
    }

    /**
     * Stamps only pcode and oid; okind and onode are left untouched.
     */
    public static void send(BsmRecordPack pack) {
        if (pack == null)
            return;

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, true, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
        }
    }

    /**
     * Same stamping and mapping as the stat senders, but queued with flush false.
     */
    public static void send(HitMapPack1 pack) {
        if (pack == null)
            return;

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, false, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, false, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, false, pack);
                break;
        }
    }

    /**
     * Has no null check, so a null pack throws NullPointerException at the first field write. Goes
     * through addProfile, and the caller decides flush.
     */
    public static void send(ActiveStackPack1 pack, boolean flush) {
        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().addProfile(0, flush, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().addProfile(1, flush, pack);
                break;
            default:
                TcpRequestMgr.getInstance().addProfile(2, flush, pack);
                break;
        }
    }


    /**
     * Fills time only when it is still 0, so a caller-set time survives, unlike in the send
     * overloads that overwrite it. Returns the same object so that calls can be chained.
     */
    public static AbstractPack setInfo(AbstractPack pack) {
        if (pack.time == 0)
            pack.time = DateUtil.currentTime();

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        return pack;
    }

    /**
     * Only pcode is set on the wrapper. The inner packs are not stamped here, so callers pass them
     * already prepared, for example through setInfo. Level 1 is used whatever encrypt_level is,
     * with flush false.
     */
    public static void sendActiveStackZip(List<AbstractPack> packs) {

        ZipPack zp = new ZipPack();
        zp.pcode = secuMaster.PCODE;
        zp.setRecords(packs);
        zp.status = 1;
        // The compressed result replaces zp.records, so setRecords has to run before this line.
        zp.records = CompressUtil.doZip(zp.records);

        TcpRequestMgr.getInstance().addProfile(1, false, zp);

    }

    /**
     * setInfo stamps the inner TextPack first, and the wrapper then copies its pcode. Always
     * queued with 1 and flush true.
     */
    public static void sendZip(TextPack pack) {
        setInfo(pack);
        ZipPack zp = new ZipPack();
        zp.pcode = pack.pcode;
        List<AbstractPack> packs = new ArrayList<AbstractPack>();
        packs.add(pack);
        zp.setRecords(packs);
        zp.status = 1;
        zp.records = CompressUtil.doZip(zp.records);

        TcpRequestMgr.getInstance().add(1, true, zp);

    }

    /**
     * Always overwrites time. This table is shifted: level 1 maps to 1, and level 2 and any other
     * level map to 2.
     */
    public static void send(TextPack pack) {
        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.time = DateUtil.currentTime();
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
        }
    }

    /**
     * Overwrites time, then uses the 0/1/2 mapping with flush false. Has no null check.
     */
    public static void send(ErrorSnapPack1 pack) {
        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.time = DateUtil.currentTime();
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, false, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, false, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, false, pack);
                break;
        }
    }

    /**
     * Goes through addProfile with flush false on every level. Has no null check.
     */
    public static void send(ProfilePack pack) {

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().addProfile(0, false, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().addProfile(1, false, pack);
                break;
            default:
                TcpRequestMgr.getInstance().addProfile(2, false, pack);
                break;
        }
    }

    /**
     * Like the other stat senders, a null pack is ignored and the pack is queued with flush false.
     */
    public static void send(StatTransactionPack pack) {

        if (pack == null)
            return;

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, false, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, false, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, false, pack);
                break;
        }

    }


    public static void send(StatSqlPack pack) {
        if (pack == null)
            return;

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, false, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, false, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, false, pack);
                break;
        }
    }


    public static void send(StatHttpcPack pack) {
        if (pack == null)
            return;

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, false, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, false, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, false, pack);
                break;
        }
    }

    public static void send(StatErrorPack pack) {
        if (pack == null)
            return;

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, false, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, false, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, false, pack);
                break;
        }
    }

    public static void send(RealtimeUserPack1 pack) {
        if (pack == null)
            return;

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, false, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, false, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, false, pack);
                break;
        }
    }

    public static void send(StatRemoteIpPack pack) {
        if (pack == null)
            return;

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, false, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, false, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, false, pack);
                break;
        }
    }

    /**
     * Unlike the other stat senders, this one queues with flush true.
     */
    public static void send(StatUserAgentPack pack) {
        if (pack == null)
            return;

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(0, true, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
        }
    }

    /**
     * Marks the pack with id 2 and overwrites time. Level 1 maps to 1 and every other level to 2,
     * with flush true.
     */
    public static void sendBoot(ParamPack pack) {
        if (pack == null)
            return;
        pack.id = 2;
        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;
        pack.time = DateUtil.currentTime();

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
        }
    }

    /**
     * Marks the pack with id 5, and a null pack throws NullPointerException. Levels 1 and 2 both
     * map to 1 and others to 2, with flush false.
     */
    public static void sendCompVer(ParamPack pack) {
        pack.id = 5;
        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;
        pack.time = DateUtil.currentTime();

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(1, false, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, false, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, false, pack);
                break;
        }
    }

    /**
     * Levels 1 and 2 both map to 1 and others to 2, with flush true. Has no null check.
     */
    public static void send(TagCountPack pack) {
        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
        }
    }


    /**
     * Overloads are chosen at compile time from the declared argument type. For example, a
     * TextPack held in an AbstractPack variable comes here and skips the time stamping that
     * send(TextPack) does.
     */
    public static void send(AbstractPack pack) {
        send(pack, false);
    }

    /**
     * Does not touch time. Levels 1 and 2 map to 1 and others to 2, and the caller decides flush.
     */
    public static void send(AbstractPack pack, boolean flush) {

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(1, flush, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(1, flush, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, flush, pack);
                break;
        }
    }


    /**
     * All three branches pass 1, so the result is the same whatever encrypt_level is; only flush
     * comes from the caller.
     */
    public static void sendLogSink(LogSinkPack pack, boolean flush) {

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().addProfile(1, flush, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().addProfile(1, flush, pack);
                break;
            default:
                TcpRequestMgr.getInstance().addProfile(1, flush, pack);
                break;
        }
    }

    /**
     * Fixed at 0 with flush false, whatever encrypt_level is. Only the wrapper is stamped, not the
     * records inside it.
     */
    public static void sendLogSink(ZipPack pack) {

        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        TcpRequestMgr.getInstance().addProfile(0, false, pack);
    }

    /**
     * Level 1 maps to 1 and others to 2, with flush true. Time is left as the caller set it.
     */
    public static void sendResponse(ParamPack pack) {
        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;

        }
    }

    /**
     * Its body is the same as sendResponse's, with the same stamping and the same 1/2 mapping.
     */
    public static void sendResponseHide(ParamPack pack) {
        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
        }

    }

    /**
     * Overwrites time and calls setUuid on each call, so sending the same object again calls
     * setUuid again. The debug log runs after both and before queueing. Level 1 maps to 1 and
     * others to 2, with flush true.
     */
    public static void send(EventPack pack) {
        if (pack == null)
            return;
        pack.pcode = secuMaster.PCODE;
        pack.oid = secuMaster.OID;

        pack.time = DateUtil.currentTime();
        pack.okind = conf.OKIND;
        pack.onode = conf.ONODE;

        pack.setUuid();

        if (ConfDebug.debug_event_enabled)
            Logger.info("EVENT", pack.toString());

        switch (conf.encrypt_level) {
            case 1:
                TcpRequestMgr.getInstance().add(1, true, pack);
                break;
            case 2:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
            default:
                TcpRequestMgr.getInstance().add(2, true, pack);
                break;
        }
    }

    /**
     * Always uses 4, whatever encrypt_level is, and always overwrites time.
     */
    public static void sendOneWay(AbstractPack pack, boolean flush) {

        // fill in identity only when the caller has not set it
        if (pack.pcode == 0) {
            pack.pcode = secuMaster.PCODE;
            pack.oid = secuMaster.OID;
            pack.okind = conf.OKIND;
            pack.onode = conf.ONODE;
        }
        pack.time = DateUtil.currentTime();
        TcpRequestMgr.getInstance().add(4, flush, pack);
    }
}
