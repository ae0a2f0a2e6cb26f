/*
 * Builds a machine ID from MAC addresses of interfaces that are up, not loopback and not virtual,
 * read once when the singleton is first requested. getMachineId() prefers a value stored in system
 * preferences, then user preferences, and only then hashes the addresses, storing the result in
 * both so later calls return the same ID even if the interfaces change.
 */
package com.nordedex.iseek.application.b;

import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.MessageDigestUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Class generating a Machine ID from MAC addresses.
 */
public final class MachineId {

  private static final Preferences userPrefs =
      FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(Utils.class);
  private static final Preferences systemPrefs = Preferences.systemNodeForPackage(Utils.class);

  private final List<String> parts;

  private MachineId(List<String> parts) {
    this.parts = parts;
  }

  private static class SingletonHolder {
    /**
     * The holder is initialised on the first getInstance() call, so interfaces are read once,
     * lazily, under the JVM's class-initialisation guarantees.
     */
    private static final MachineId INSTANCE = new MachineId(readMacAddresses());
  }

  public static MachineId getInstance() {
    return SingletonHolder.INSTANCE;
  }

  private String computeMachineId() {
    // Sorted hex parts are joined with no separator, passed to getMd5BytesIso88591 and
    // Base64-encoded; with no usable interfaces the list is empty and every such machine gets the
    // same ID.
    return new String(Base64Coder.encode(MessageDigestUtilities.getMd5BytesIso88591(StringUtilities.join("", parts))));
  }

  public String getMachineId() {
    String machineId;
    if (null != (machineId = systemPrefs.get("machineId",null))) {
      return machineId;
    }
    if (null != (machineId = userPrefs.get("machineId",null))) {
      // A user-level value is copied up so the next call finds it in system preferences.
      systemPrefs.put("machineId", machineId);
      return machineId;
    }
    machineId = computeMachineId();
    userPrefs.put("machineId", machineId);
    systemPrefs.put("machineId", machineId);
    return machineId;
  }

  public String describeParts() {
    return StringUtilities.join(" ", parts);
  }

  private static List<String> readMacAddresses() {
    List<String> results = new ArrayList<>();
    List<NetworkInterface> nics;
    try {
      nics = Collections.list(NetworkInterface.getNetworkInterfaces());
    } catch (SocketException e) {
      System.err.println("Failed to list network adapters for machine ID");
      e.printStackTrace();
      // If interfaces cannot be listed, an empty list is returned rather than failing.
      return results;
    }
    for (NetworkInterface nic : nics) {
      if (isUsable(nic)) {
        try {
          final byte[] hardwareAddress = nic.getHardwareAddress();
          if (hardwareAddress != null) {
            results.add(toHex(hardwareAddress));
          }
        } catch (SocketException ignored) { }
      }
    }
    // Sorting makes the ID independent of interface enumeration order.
    Collections.sort(results);
    return results;
  }

  private static boolean isUsable(NetworkInterface nic) {
    try {
      return nic != null && nic.isUp() && !nic.isLoopback() && !nic.isVirtual();
    } catch (SocketException ignored) {
      return false;
    }
  }

  public String getHostName2() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      Logs.info("Exception retrieving HostName :" + e.getMessage());
      // Null when the local host name cannot be resolved.
      return null;
    }
  }

  // lower case hex, two digits per byte
  private static String toHex(byte[] bytes) {
    int length = bytes.length;
    char[] hex = new char[length * 2];
    for ( int i = 0; i < length; i++ ) {
      // Masking drops the sign, so byte -1 becomes 255 and yields "ff"; bytes {0x0A, 0xFF} give
      // "0aff".
      int value = bytes[i] & 0xFF;
      hex[i * 2] = hexDigit(value >>> 4);
      hex[i * 2 + 1] = hexDigit(value & 0x0F);
    }
    return new String(hex);
  }

  private static char hexDigit( int i ) {
    if ( i >= 10 && i <= 15 ) {
      // 'W' plus 10 is 'a', so 10 to 15 map to 'a' to 'f'; toHex passes only 0 to 15, so the zero
      // fallback is not reached from it.
      return (char)('W' + i);
    } else if ( i >= 0 && i <= 9 ) {
      return (char)('0' + i);
    } else
      return 0;
  }

}
