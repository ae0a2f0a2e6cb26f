/*
 * Derives a machine ID from an OS-specific hardware or system identifier read by running external
 * commands with a 30 second timeout. getMachineId() picks the macOS, Windows or Linux lookup,
 * hashes what it finds, and falls back to MachineId's MAC-based ID when nothing is found; the
 * outcome is cached in a static field. Windows tries several sources in turn, each giving null
 * when its output is missing or unusable.
 */
package com.nordedex.iseek.application.b;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.MessageDigestUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.Utils.CommandLineTimeoutException;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that is knowledgeable on how to retrieve ids for Macs, Windows and Linux machines, that can be used as
 * machine ids.
 */
public final class MachineIdSources {

  private static final long timeoutMillis = TimeUnit.SECONDS.toMillis(30);

  private static String cachedId;

  public static String getMachineId() {
    // Computed on the first call only; later calls reuse the cached value, including "None", and
    // log it each time.
    if(cachedId == null) {
      try {
        String idSource;
        if(SystemUtilities.isMac()) {
          idSource = macId();
        }
        else if(SystemUtilities.isWindows()) {
          idSource = windowsId();
        }
        else if(SystemUtilities.isLinux()) {
          idSource = linuxId();
        }
        else {
          Logs.info("Only windows, linux and mac operating systems are supported for getting machine identifier. Returning null");
          idSource = null;
        }

        // A found identifier goes through getMd5StringIso88591; a null lookup falls back to
        // MachineId.
        cachedId = idSource != null ? MessageDigestUtilities.getMd5StringIso88591(idSource) : MachineId.getInstance().getMachineId();
      } catch (Exception e) {
        // With assertions enabled this throws AssertionError and nothing is cached; otherwise
        // "None" is cached for good.
        assert false : "Failed to generate machine ID due to: " + e.getMessage();
        cachedId = "None";
      }
    }
    Logs.info("Machine ID: " + cachedId);
    return cachedId;
  }

  private static String runCommand(String... command) throws CommandLineTimeoutException {
    try {
      return Utils.runCommandLine(timeoutMillis, command);
    } catch (CommandLineTimeoutException e) {
      // Timeouts are rethrown so each caller logs them; other runtime failures become null.
      throw e;
    } catch (RuntimeException e) {
      //a failing command is logged and treated as giving no id
      Logs.info("Machine ID Command failed " + Arrays.toString(command) + ": " + e.getMessage());
      //don't assert in headless mode
      if(Geneious.isHeadless()) {
        // Headless mode only returns null; elsewhere the assert fires when assertions are enabled.
        return null;
      }
      assert false : "This command should not be throwing a runtime exception but it did, so it should be investigated! " + e;
      return null;
    }
  }


  private static String linuxId() {
    String machineId;
    try {
      machineId = runCommand("cat", "/etc/machine-id");
    } catch (CommandLineTimeoutException e) {
      Logs.info("Machine ID linux command timed out");
      return null;
    }
    if(machineId == null || machineId.trim().isEmpty()) {
      return null;
    }
    return machineId.trim();
  }

  private static String windowsId() {
    // Order is system disk details, wmic UUID, registry MachineGuid, PowerShell UUID; the first
    // non-null wins, and a timeout in any of the last three just moves on.
    String windowsId = hddId();
    if(windowsId == null) {
      try {
        windowsId = wmicUuid();
      } catch (CommandLineTimeoutException e) {
        Logs.info("Machine ID wmic command timed out");
      }
    }
    if(windowsId == null) {
      try {
        windowsId = registryId();
      } catch (CommandLineTimeoutException e) {
        Logs.info("Machine ID registry command timed out");
      }
    }
    if(windowsId == null) {
      try {
        windowsId = powershellUuid();
      } catch (CommandLineTimeoutException e) {
        Logs.info("Machine ID powershell uuid command timed out");
      }
    }

    return windowsId;
  }

  private static String registryId() throws CommandLineTimeoutException {
    String machineGuid = null;
    String registryDump = runCommand("REG", "QUERY", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid");
    if(registryDump == null) {
      return null;
    }
    // Captures the rest of the line after MachineGuid and REG_SZ, so a newline must follow the
    // value.
    Pattern registryGuidPattern = Pattern.compile("MachineGuid\\s*REG_SZ\\s*(.*)\\n");
    Matcher matcher = registryGuidPattern.matcher(registryDump);
    if(matcher.find()) {
      machineGuid = matcher.group(1);
      if(machineGuid != null) {
        machineGuid = machineGuid.trim();
      }
    }
    if(machineGuid == null || machineGuid.isEmpty()) {
      Logs.info("Could not get a machine guid");
      return null;
    }
    return machineGuid;
  }

  private static String wmicUuid() throws CommandLineTimeoutException {
    String boardUuid = null;
    String systemRoot = System.getenv().getOrDefault("SystemRoot", "C:\\Windows");
    // Without WMIC.exe under SystemRoot, defaulting to C:\Windows, this source is skipped.
    if(!new File(systemRoot, "System32\\wbem\\WMIC.exe").isFile()) {
      Logs.info("wmic is not available, skipping motherboard uuid via wmic");
      return null;
    }
    String uuidResult = runCommand("wmic", "csproduct", "get", "UUID");
    if(uuidResult == null) {
      return null;
    }
    // \s* also consumes the line break after the UUID header, so the group captures the value on
    // the next line.
    Pattern boardUuidPattern = Pattern.compile("UUID\\s*(.*)\\n");
    Matcher matcher = boardUuidPattern.matcher(uuidResult);
    if(matcher.find()) {
      boardUuid = matcher.group(1);
      if(boardUuid != null) {
        boardUuid = boardUuid.trim();
      }
    }
    // Emptiness is checked before isDegenerate, which reads the first character.
    if(boardUuid == null || boardUuid.isEmpty() || isDegenerate(boardUuid)) {
      Logs.info("Could not get a nice motherboard uuid");
      return null;
    }
    return boardUuid;
  }

  private static String powershellUuid() throws CommandLineTimeoutException {
    String boardUuid = runCommand("powershell.exe", "(Get-WmiObject -Class Win32_ComputerSystemProduct).UUID");
    if(boardUuid != null) {
      boardUuid = boardUuid.trim();
    }

    if(boardUuid == null || boardUuid.isEmpty() || isDegenerate(boardUuid)) {
      Logs.info("Could not get a nice motherboard uuid via powershell");
      return null;
    }
    return boardUuid;
  }

  private static boolean isDegenerate(String stringToCheck) {
    // Degenerate when every character is the first character, '0', '-' or uppercase 'F': all-F or
    // all-zero UUIDs are rejected, as is one repeating a single digit.
    final List<Character> legit = Arrays.asList(stringToCheck.charAt(0), '0', '-', 'F');
    return stringToCheck.chars()
        .mapToObj(i -> (char)i)
        .allMatch(legit::contains);
  }

  private static String hddId() {
    int attempts = 3;
    // Post-decrement runs the body for attempts 3, 2, 1 and 0, so the disk is read up to four
    // times; a timeout stops at once.
    while(attempts-- >= 0) {
      try {
        String diskInfo = readDiskInfo();
        if(diskInfo != null) {
          return diskInfo;
        }
      } catch (CommandLineTimeoutException e) {
        Logs.info("Machine ID hdd command timed out, not retrying");
        return null;
      }
    }
    return null;
  }

  private static String readDiskInfo() throws CommandLineTimeoutException {
    StringBuilder concat = new StringBuilder();
    String diskInfoResult = runCommand("powershell.exe", "(Get-Disk | where {$_.IsSystem -ceq 'True'} | Format-List -Property SerialNumber,Manufacturer,Model)");
    if(diskInfoResult == null) {
      return null;
    }
    // Takes the text after each colon on every line and joins the values with no separator.
    Pattern finder = Pattern.compile(": ?(.*)\\n");
    Matcher matcher = finder.matcher(diskInfoResult);
    while(matcher.find()) {
      if(matcher.group(1) != null) {
        concat.append(matcher.group(1));
      }
    }
    String uniqueishId = concat.toString();
    // For example SerialNumber : ABC123, an empty Manufacturer and Model : XYZ join to ABC123XYZ,
    // nine characters, so null is returned.
    if(uniqueishId.length() < 10) {   //This is just an arbitrary minimum length to use.
      Logs.info("Could not get a nice id for system hdd, was: " + uniqueishId);
      return null;
    }
    return uniqueishId;
  }

  private static String macId() {
    String hardwareInfo;
    try {
      hardwareInfo = runCommand("system_profiler", "SPHardwareDataType");
    } catch (CommandLineTimeoutException e) {
      Logs.info("Machine ID mac command timed out");
      return null;
    }
    if(hardwareInfo == null) {
      return null;
    }

    // Takes the text after the Hardware UUID label up to the newline; a missing or blank value
    // gives null.
    Pattern hardwarePattern = Pattern.compile("Hardware UUID: ?(.*)\\n");
    Matcher matcher = hardwarePattern.matcher(hardwareInfo);
    if(matcher.find()) {
      String readId = matcher.group(1);
      if(readId != null && !readId.trim().isEmpty()) {
        return readId.trim();
      }
    }

    Logs.info("Could not get a uuid");
    return null;
  }
}
