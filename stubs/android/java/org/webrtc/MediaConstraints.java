// Stand-in for org.webrtc.MediaConstraints of the WebRTC media engine: key/value constraints for offers and sources.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Only mandatory here; org.webrtc also has optional.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    String get(String key) {
        for (KeyValuePair p : mandatory) if (p.key.equals(key)) return p.value;
        return null;
    }
}
