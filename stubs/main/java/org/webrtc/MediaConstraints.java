// Stand-in for the WebRTC native media engine's org.webrtc API: key/value constraints for offers, answers and sources.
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

    public String getKey() { return key; }

    public String getValue() { return value; }

    @Override
    public String toString() { return key + ": " + value; }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof KeyValuePair)) return false;
      KeyValuePair that = (KeyValuePair) other;
      return key.equals(that.key) && value.equals(that.value);
    }

    @Override
    public int hashCode() { return key.hashCode() + value.hashCode(); }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  /** Value of the last mandatory (then optional) pair with this key, or null. */
  String find(String key) {
    for (List<KeyValuePair> list : List.of(mandatory, optional)) {
      for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).getKey().equals(key)) return list.get(i).getValue();
    }
    return null;
  }

  @Override
  public String toString() { return "mandatory: " + mandatory + ", optional: " + optional; }
}
