/*
 * Tracks one process-wide connection status for whichever vehicle called begin last, with every
 * method holding the class lock. begin installs an owner token and VIN; later phase, authenticated
 * and disconnect calls take effect only when passed that same token, so a superseded connection
 * cannot overwrite a newer one. snapshot shows the live phase only for the current VIN, while the
 * last verification time survives disconnect.
 */
package local.teslawake;

// Shows the current vehicle authorization distinctly from BLE transport.
final class VehicleLink {
    static final class Snapshot {
        final String phase, detail;
        final long verifiedAt;
        Snapshot(String phase, String detail, long verifiedAt) { this.phase = phase; this.detail = detail; this.verifiedAt = verifiedAt; }
    }

    private static Object owner;
    private static String vehicle = "";
    private static String phase = "未连接", detail = "开启保持连接后自动连接车辆";
    private static long verifiedAt; private static String verifiedVehicle = "";

    synchronized static void begin(Object o, String vin) { owner = o; vehicle = vin; phase = "扫描中"; detail = "正在查找车辆蓝牙"; }
    synchronized static void phase(Object o, String newPhase, String newDetail) { if (owner == o) { phase = newPhase; detail = newDetail; } }
    synchronized static void authenticated(Object o) {
        // A verification report is accepted only after the connected phase is reached, so one
        // arriving while still scanning is dropped.
        if (owner == o && (phase.equals("已连接") || phase.equals("已认证"))) {
            phase = "已认证"; detail = "手机钥匙已通过车辆认证";
            verifiedAt = System.currentTimeMillis(); verifiedVehicle = vehicle;
        }
    }
    synchronized static void disconnect(Object o, String newDetail) { if (owner == o) { phase = "未连接"; detail = newDetail; owner = null; } }
    synchronized static Snapshot snapshot(String vin) {
        boolean current = vin.equals(vehicle);
        return new Snapshot(current ? phase : "未连接", current ? detail : "开启保持连接后自动连接车辆", vin.equals(verifiedVehicle) ? verifiedAt : 0L);
    }
}
