package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Offline mod için çevrimdışı profil. */
public final class OfflineProfile {

    public final String username;
    public final String uuid;
    public final String accessToken = "0";

    public OfflineProfile(String username) {
        this.username = username;
        // Offline modda sabit, kullanıcı adından üretilen UUID (v3) kullanılır.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** UUID'yi tiresiz döndürür. */
    public String compactUuid() {
        return uuid.replace("-", "");
    }
}
