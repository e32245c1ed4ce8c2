/*
 * Drives a phone key against a vehicle over a BLE link. It sends a key-enrollment request and
 * reads the vehicle's status frames. It then runs a signed handshake that yields a shared key,
 * epoch, counter and clock. Each later command is sealed with that key and metadata, sent, and
 * matched to its reply by session, domain and request id before the reply is decrypted and
 * checked. The instance fields carry that session between calls, so command, bodyStatus and
 * readCategory rely on an earlier handshake. The action methods (wake, lock, trunk, climate and
 * the like) start with startAction.
 */
package local.teslawake;

import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Vehicle {
    interface Log { void line(String text); }
    final Ble ble; final KeyPair pair; final String vin; final Log log;
    /**
     * domain selects the session's target and is checked on every reply. key stays null until a
     * handshake succeeds. counter is the last counter used. clock and sessionTime pair the
     * vehicle's time from the handshake with the local elapsed time at that moment, so command can
     * estimate the vehicle's current time.
     */
    int domain = 2; byte[] key, epoch, requestUuid; long counter, clock, sessionTime;

    Vehicle(Ble b, KeyPair k, String vin, Log l) { ble = b; pair = k; this.vin = vin; log = l; }

    /**
     * The default enrollment uses the non-official pair, 3 and 7.
     */
    static byte[] enrollment(byte[] pub) {
        return enrollment(pub, false);
    }

    static byte[] enrollment(byte[] pub, boolean official) {
        // official picks 2 and 9, which enroll logs as OWNER and CLOUD_KEY; otherwise 3 and 7,
        // logged as DRIVER and ANDROID_DEVICE. The phone's public key sits innermost.
        byte[] rules = Proto.b(16,
            Proto.join(
                Proto.b(5, Proto.join(Proto.b(1, Proto.b(1, pub)), Proto.n(4, official ? 2 : 3))),
                Proto.b(6, Proto.n(1, official ? 9 : 7))));
        return Proto.b(1, Proto.join(Proto.b(2, rules), Proto.n(3, 2)));
    }

    /**
     * Codes not listed fall back to a generic rejection; the int cast means a long outside int
     * range wraps before matching.
     */
    static String enrollmentError(long code) {
        switch ((int) code) {
            case 13: return "钥匙已在车辆列表，请使用验证绑定";
            case 24: return "车辆报告车屏拒绝授权";
            case 25: return "车辆报告等待实体卡感应超时；此状态不能证明车屏曾弹窗";
            case 26: return "车辆报告等待车屏确认超时";
            case 27: return "车辆报告代客模式阻止授权";
            case 28: return "车辆报告配对已取消";
            default: return "车辆拒绝钥匙登记";
        }
    }

    /**
     * Returns true only when a detail is present whose information is 0 and both the status
     * operation and the detail operation are 0. A nonzero route fault or information code throws.
     * Any other frame, including WAIT and ERROR statuses, returns false so the caller keeps
     * reading.
     */
    static boolean enrollmentStatus(byte[] frame, Log l) throws Exception {
        Proto.Fields top = Proto.parse(frame);
        if (top.has(12)) {
            Proto.Fields route = Proto.parse(top.b(12));
            l.line("登记路由状态：operation=" + route.n(1) + "，fault=" + route.n(2));
            if (route.n(2) != 0) throw new IOException("登记路由错误码 " + route.n(2));
        }
        // A frame may arrive wrapped in entry 10 or bare; both are parsed the same way.
        Proto.Fields message = Proto.parse(top.has(10) ? top.b(10) : frame);
        if (!message.has(4)) {
            l.line("登记接收：" + frame.length + " 字节，非登记状态，继续等待");
            return false;
        }
        Proto.Fields status = Proto.parse(message.b(4));
        l.line("登记状态：operation=" + status.n(1) + "（0=OK，1=WAIT，2=ERROR）");
        if (status.has(3)) {
            Proto.Fields detail = Proto.parse(status.b(3));
            long information = detail.n(1);
            l.line("登记明细：operation=" + detail.n(3) + "，information=" + information);
            if (information != 0)
                throw new IOException("钥匙登记错误码 " + information + "：" + enrollmentError(information));
            if (status.n(1) == 0 && detail.n(3) == 0) return true;
        }
        if (status.n(1) == 1)
            l.line("车辆报告等待实体卡授权；SDK 流程可先刷卡再确认车屏，不保证先弹窗。");
        if (status.n(1) == 2)
            l.line("收到旧协议 ERROR，等待后续具体登记错误码。");
        return false;
    }

    void enroll() throws Exception {
        enroll(false);
    }

    void enroll(boolean official) throws Exception {
        log.line("登记方式：" + (official ? "官方示例 OWNER(2) / CLOUD_KEY(9)"
            : "原方式 DRIVER(3) / ANDROID_DEVICE(7)") + "；继续使用现有手机公钥。");
        ble.send(enrollment(Crypto.pub(pair.getPublic()), official));
        log.line("绑定请求已发出，尚未确认。请将已授权实体卡放到车内读卡区，留意随后出现的车屏确认。");
        // Polls for up to 60 seconds and reports success only after a full handshake with the new
        // key passes, so an accepted enrollment that cannot authenticate still fails.
        long end = SystemClock.elapsedRealtime() + 60000;
        while (SystemClock.elapsedRealtime() < end)
            if (enrollmentStatus(ble.next(end), log)) {
                log.line("车辆返回登记完成，正在验证新钥匙…");
                handshake();
                log.line("绑定已确认：新钥匙通过车辆安全域认证。");
                return;
            }
        throw new IOException("登记等待超时，未确认结果；如已刷卡，请使用验证绑定");
    }

    /**
     * reply later checks responses against this same session and domain.
     */
    byte[] envelope(byte[] session, byte[] uuid, byte[] body) {
        return Proto.join(Proto.b(6, Proto.n(1, domain)), Proto.b(7, Proto.b(2, session)), body, Proto.b(51, uuid));
    }

    /**
     * Skips frames for other sessions or another domain, and in domain 3 also those whose echoed
     * id differs from requestUuid, so a late reply to an earlier request is not taken for the
     * current one. The deadline is only passed on to ble.next.
     */
    Proto.Fields reply(byte[] session, long deadline) throws Exception {
        for (;;) {
            Proto.Fields f = Proto.parse(ble.next(deadline));
            if (!Arrays.equals(Proto.parse(f.b(6)).b(2), session)) continue;
            if (Proto.parse(f.b(7)).n(1) != domain) continue;
            if (domain == 3 && !Arrays.equals(f.b(50), requestUuid)) continue;
            return f;
        }
    }

    void handshake() throws Exception {
        handshake(2);
    }

    void handshake(int requestedDomain) throws Exception {
        // domain is set first because envelope and reply read it. Clearing key means a failed
        // handshake leaves no usable session, which readCategory and sendCarAction detect through
        // key == null.
        domain = requestedDomain;
        key = null;
        ble.authenticating();
        byte[] session = Crypto.random(16), uuid = Crypto.random(16); requestUuid = uuid;
        ble.send(envelope(session, uuid, Proto.b(14, Proto.b(1, Crypto.pub(pair.getPublic())))));
        // Waits up to 12 seconds; frames without session info (15) are skipped unless they carry a
        // nonzero error code, which aborts.
        long end = SystemClock.elapsedRealtime() + 12000; Proto.Fields r;
        do { r = reply(session, end); if (!r.has(15)) { long code = Proto.parse(r.b(12)).n(2); if (code != 0) throw new IOException("认证错误码 " + code + "；请确认钥匙已登记"); } } while (!r.has(15));
        byte[] info = r.b(15); Proto.Fields i = Proto.parse(info);
        if (i.n(5) != 0) throw new IOException("钥匙尚未登记/授权，请先绑定");
        byte[] shared = Crypto.shared(pair.getPrivate(), i.b(2));
        Proto.Fields sig = Proto.parse(Proto.parse(r.b(13)).b(6));
        // The expected tag binds the shared secret, VIN, request uuid and the raw session-info
        // bytes; MessageDigest.isEqual compares without stopping at the first differing byte.
        byte[] tag = Crypto.sessionTag(shared, vin, uuid, info);
        if (!MessageDigest.isEqual(sig.b(1), tag)) throw new GeneralSecurityException("车辆握手签名验证失败");
        if (i.b(3).length != 16) throw new IOException("无效会话 epoch");
        // Session state is committed only after the signature and epoch-length checks pass.
        key = shared; epoch = i.b(3); counter = i.n(1); clock = i.n(4); sessionTime = SystemClock.elapsedRealtime();
        ble.authenticated();
        log.line("车辆会话认证成功");
    }

    byte[] command(byte[] command) throws Exception {
        // The counter must fit in 32 bits; at 0xFFFFFFFF the command is refused instead of
        // wrapping.
        if (counter >= 0xFFFF_FFFFL) throw new IOException("会话计数器耗尽，请重连");
        // Example: clock 1000 and 2500 ms since the handshake give now = 1000 + 2 + 10 = 1012;
        // integer division drops the partial second.
        long count = ++counter; long now = clock + (SystemClock.elapsedRealtime() - sessionTime)/1000 + 10;
        // Fresh nonce, session and request uuid per command; requestUuid is updated so reply can
        // match in domain 3.
        byte[] nonce = Crypto.random(12), session = Crypto.random(16), uuid = requestUuid = Crypto.random(16);
        // The hashed metadata acts as associated data, so the vehicle must rebuild identical
        // values; type 5 marks a request, and the response metadata below uses 9.
        byte[] meta = Proto.join(Crypto.meta(0,new byte[]{5}), Crypto.meta(1,new byte[]{(byte)domain}), Crypto.meta(2,Crypto.utf(vin)), Crypto.meta(3,epoch), Crypto.meta(4,Crypto.be(now)), Crypto.meta(5,Crypto.be(count)), Crypto.meta(7,Crypto.be(2)), Crypto.end());
        byte[] out = Crypto.gcm(true, key, nonce, Crypto.hash("SHA-256", meta), command);
        // The last 16 bytes of the sealed output travel separately as the tag, the rest as
        // payload; the tag is reused in the response metadata.
        byte[] tag = Arrays.copyOfRange(out, out.length - 16, out.length);
        byte[] pub = Proto.b(1, Proto.b(1, Crypto.pub(pair.getPublic())));
        byte[] priv = Proto.b(5, Proto.join(Proto.b(1,epoch), Proto.b(2,nonce), Proto.n(3,count), Proto.fixed(4,now), Proto.b(5,tag)));
        ble.send(Proto.join(envelope(session, uuid, Proto.b(10, Arrays.copyOf(out, out.length - 16))), Proto.b(13, Proto.join(pub, priv)), Proto.n(52, 2)));
        // lastResponseCounter starts at -1 so the first signed reply with any counter of 0 or more
        // is accepted, and later ones must be larger; the wait is 15 seconds.
        long lastResponseCounter = -1, end = SystemClock.elapsedRealtime() + 15000;
        for (;;) {
            Proto.Fields f = reply(session, end);
            Proto.Fields route = Proto.parse(f.b(12)); Proto.Fields signed = Proto.parse(f.b(13));
            // Unsigned replies: a route fault throws, no payload keeps waiting, and a payload
            // without a signature is refused because it cannot be authenticated.
            if (!signed.has(9)) {
                if (route.n(2) != 0) throw new IOException("车辆协议错误 "+fault(route.n(2))+"（路由提示）");
                if (!f.has(10)) continue;
                throw new IOException("车辆返回未加密回复：无法认证唤醒结果，可能是旧版固件（加密响应需 2024.38+）；请查看车辆实际状态");
            }
            Proto.Fields response = Proto.parse(signed.b(9));
            byte[] responseMeta = Proto.join(Crypto.meta(0,new byte[]{9}), Crypto.meta(1,new byte[]{(byte)domain}), Crypto.meta(2,Crypto.utf(vin)), Crypto.meta(5,Crypto.be(response.n(2))), Crypto.meta(7,Crypto.be(f.n(52))), Crypto.meta(8,Proto.join(new byte[]{5},tag)), Crypto.meta(9,Crypto.be(route.n(2))), Crypto.end());
            // Decryption runs before the counter check, so a repeated frame is still decrypted but
            // then ignored.
            byte[] plain = Crypto.gcm(false,key,response.b(1),Crypto.hash("SHA-256",responseMeta),Proto.join(f.b(10),response.b(3)));
            if (response.n(2) <= lastResponseCounter) continue;
            lastResponseCounter = response.n(2);
            // Route fault and rejection are only acted on after the reply authenticated.
            if (route.n(2) != 0) throw new IOException("车辆协议错误 "+fault(route.n(2)));
            if (route.n(1) == 2) throw new IOException("车辆拒绝命令");
            Proto.Fields inner = Proto.parse(plain);
            // Domain 3 replies must carry an execution status; a nonzero one throws with the
            // vehicle's UTF-8 text.
            if (domain == 3) {
                if(!inner.has(1)&&!inner.has(2)) throw new IOException("缺少车机执行状态和数据");
                Proto.Fields status=Proto.parse(inner.b(1)); if(status.n(1)!=0) throw new IOException("车机拒绝命令："+new String(Proto.parse(status.b(2)).b(1),StandardCharsets.UTF_8));
                return plain;
            }
            if (inner.has(46)) throw new IOException("车辆应用错误："+Crypto.hex(inner.b(46)));
            // Keep waiting while the reply is a status frame or carries no result.
            if (inner.has(4) || plain.length != 0 && !inner.has(1)) continue;
            return plain;
        }
    }

    /**
     * Each action opens with a fresh handshake and wake request 30, confirmed by command before
     * continuing.
     */
    void startAction() throws Exception { handshake(); log.line("正在发送普通唤醒请求…"); command(Proto.n(2,30)); log.line("普通唤醒已确认"); }

    /**
     * After waking, reads body status up to three times, one second apart, looking for the awake
     * value. InterruptedException is rethrown so cancellation is kept; other read failures are
     * only logged because the wake already succeeded.
     */
    void wake() throws Exception {
        startAction(); log.line("车辆已返回经过认证的唤醒响应。");
        try {
            for(int i=0;i<3;i++){
                StateData s=bodyStatus();
                if("已唤醒".equals(s.fields.get("车机"))){log.line("车辆状态：已唤醒。Wi-Fi 是否连上请在路由器或 Tesla App 确认。");return;}
                log.line("车辆响应正常，车机状态："+s.fields.get("车机"));Thread.sleep(1000);
            }
            log.line("唤醒命令已响应，尚未读到 AWAKE 状态；请稍后确认。");
        } catch (Exception suppressed) {
            if(suppressed instanceof InterruptedException) throw suppressed;
            log.line("唤醒已确认，车身读取未完成："+suppressed.getMessage());
        }
    }
    /**
     * Callers pass 1 for lock and 0 for unlock.
     */
    void rke(long action,String label) throws Exception { startAction(); log.line("正在发送认证"+label+"命令…"); command(Proto.n(2,action)); log.line("车辆已确认"+label+"命令。请观察车锁或车灯状态。"); }

    /**
     * Codes not listed are shown as the bare number.
     */
    static String fault(long code){switch((int)code){case 7:return "7：当前钥匙权限或车辆状态不允许";case 9:return "9：车辆固件不支持此请求";case 11:return "11：车机仍在启动或内部错误";case 21:return "21：车辆已关闭手机访问";case 23:return "23：此请求需要账号云端凭据";case 25:return "25：车辆响应超出蓝牙报文上限";default:return Long.toString(code);} }
    StateData readBody() throws Exception { handshake(); return bodyStatus(); }

    /**
     * Forces domain 2 without touching key, sends a request not sealed with the session key, and
     * waits up to 8 seconds. Frames lacking 10 or with unrelated content are skipped; a nonzero
     * code, an entry 46 or a status of 2 throws.
     */
    StateData bodyStatus() throws Exception {
        domain = 2; byte[] session = Crypto.random(16), uuid = requestUuid = Crypto.random(16);
        ble.send(envelope(session, uuid, Proto.b(10, Proto.b(1, new byte[0]))));
        long end = SystemClock.elapsedRealtime() + 8000;
        for(;;){ var r=reply(session,end); long code=Proto.parse(r.b(12)).n(2); if(code!=0) throw new IOException("车身读取错误 "+fault(code));
            if(r.has(10)){ var body=Proto.parse(r.b(10)); if(body.has(1)) return StateData.body(r.b(10)); if(body.has(46)) throw new IOException("车身读取被拒绝"); if(body.has(4)&&Proto.parse(body.b(4)).n(1)==2) throw new IOException("车身状态请求被拒绝"); }
        }
    }

    StateData readCategory(int category) throws Exception {
        // Handshakes in domain 3 only when the current session is another domain or has no key,
        // then returns the parsed group whose name matches.
        if(domain!=3||key==null) handshake(3);
        String name=categoryName(category); log.line("读取"+name+"（独立请求）");
        for(StateData state:StateData.extended(command(Proto.b(2,Proto.b(1,Proto.b(category,new byte[0])))))) if(state.group.equals(name)) return state;
        throw new IOException("车辆未返回"+name+"字段");
    }

    /**
     * Unknown categories throw IllegalArgumentException.
     */
    static String categoryName(int category){switch(category){case 2:return"电量";case 3:return"空调";case 4:return"行驶";case 7:return"位置";case 8:return"车窗";case 14:return"胎压";case 17:return"车机软件";default:throw new IllegalArgumentException("未知查询类别");}}

    List<StateData> readExtended() throws Exception {
        // One request per category.
        List<StateData> all = new ArrayList<>();
        // Categories are read in this fixed order; one failure aborts the whole list.
        for (int c : new int[]{2,3,4,7,8,14,17}) all.add(readCategory(c));
        return all;
    }

    /**
     * Sends the open request only when the body status reads closed ("关闭"); open ("开启") just logs,
     * and any other value throws without acting. A fresh domain 2 handshake precedes the command.
     */
    void openTrunk(boolean front) throws Exception {
        startAction(); var before=readBody(); String name=front?"前备箱":"后备箱"; String state=before.fields.get(name);
        if("开启".equals(state)) log.line(name+"已开启，未重复发送动作。");
        else if("关闭".equals(state)){ handshake(); command(Proto.b(4,Proto.n(front?6:5,1))); log.line("车辆确认"+name+"开启请求；请观察实车。"); }
        else throw new IOException(name+"状态不是关闭（"+state+"），未发送动作，请确认实车");
    }
    /**
     * false selects 5, true selects 6 in openTrunk.
     */
    void trunk() throws Exception { openTrunk(false); }
    void frunk() throws Exception { openTrunk(true); }
    void infotainment(int field) throws Exception {
        // Switches to a domain 3 session after the wake; honk passes 27 and flash 26.
        startAction(); handshake(3); command(Proto.b(2,Proto.b(field,new byte[0]))); log.line("车机确认命令。");
    }
    void chargePort(boolean open) throws Exception {
        // open sends 62, close 61.
        carAction(open?62:61, new byte[0]);
    }
    void climate(boolean power) throws Exception {
        carAction(10, Proto.n(1,power?1:0));
    }
    void temperature(float celsius) throws Exception {
        // Accepts 16 to 28 in 0.5 steps: 22.5 × 2 = 45 passes, 22.3 × 2 = 44.6 is rejected; NaN
        // and infinity fail first.
        if (!Float.isFinite(celsius) || celsius<16f || celsius>28f || celsius*2f != Math.round(celsius*2f)) throw new IOException("温度应为 16–28℃，步进 0.5℃");
        startAction();
        // Climate must read on in category 3; that read leaves a domain 3 session, which
        // sendCarAction then reuses.
        if (!"开启".equals(readCategory(3).fields.get("空调"))) throw new IOException("请先开启空调并读取开启反馈，再调整温度");
        sendCarAction(14, Proto.join(Proto.fixed(6,Float.floatToIntBits(celsius)), Proto.fixed(7,Float.floatToIntBits(celsius)), Proto.b(5,Proto.b(3,new byte[0]))));
    }
    void windows(boolean vent) throws Exception {
        carAction(34, Proto.b(vent?3:4,new byte[0]));
    }

    void carAction(int field,byte[] info) throws Exception {
        startAction(); sendCarAction(field,info);
    }
    void sendCarAction(int field,byte[] info) throws Exception {
        // An existing domain 3 session with a key is reused; otherwise a new domain 3 handshake is
        // made.
        if(domain!=3||key==null) handshake(3); command(Proto.b(2,Proto.b(field,info)));
        log.line("车辆已认证接受设置；正在读取实际反馈。");
    }
    void honk() throws Exception { infotainment(27); }
    void flash() throws Exception { infotainment(26); }
    void lock() throws Exception { rke(1, "锁车"); }
    void unlock() throws Exception { rke(0, "解锁"); }
}
