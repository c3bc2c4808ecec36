/*
 * Builds a machine fingerprint: OSHI supplies the hardware UUID, baseboard serial and CPU ID, each
 * is normalized, joined with '|' and hashed with SHA-256 into lowercase hex.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import oshi.SystemInfo;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

/** SHA-256(HardwareUUID | baseboard serial | CPU ID) → donanım fingerprint'i */
public final class HardwareFingerprint {

    public static String computeFingerprint() {
        String composite;
        try {
            SystemInfo systemInfo = new SystemInfo();
            HardwareAbstractionLayer hal = systemInfo.getHardware();
            ComputerSystem computerSystem = hal.getComputerSystem();
            String uuid = normalizeField(computerSystem.getHardwareUUID());
            String baseboardSerial = normalizeField(computerSystem.getBaseboard().getSerialNumber());
            String cpuId = normalizeField(hal.getProcessor().getProcessorIdentifier().getProcessorID());
            composite = uuid + "|" + baseboardSerial + "|" + cpuId;
        } catch (Throwable t) {
            composite = "fallback|" + System.getProperty("user.name") + "|" + System.getProperty("os.name");
        }
        return sha256Hex(composite);
    }

    private static String normalizeField(String v) {
        // Null, blank or 'unknown' in any letter case all become '?', so missing fields give a
        // stable composite such as '?|?|?' instead of varying text.
        if (v == null || v.isBlank() || v.equalsIgnoreCase("unknown")) return "?";
        return v.trim();
    }

    private static String sha256Hex(String text) {
        try {
            // SHA-256 yields 32 bytes, so the formatted result is 64 hex characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    private HardwareFingerprint() {}
}
