/*
 * Loads a native KeyAccess library once, in a static initializer, by trying several library names
 * and fixed paths per platform, and declares its native functions and flag constants. KeyInitLib
 * reports that load: 0 when some attempt succeeded, -1 when all failed. ErrorMessage turns numeric
 * codes into user-facing text. The KEY_NOCLIENT text is chosen once, when the enum is first used,
 * by checking which 32-bit and 64-bit library files exist on disk.
 */
package com.zalravio;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

public class ksapi {

    /**
     * Codes -1 to -3 are produced in Java by License; the rest are results of the native calls.
     */
    public enum ErrorMessage {
        NOT_LINKED(-1, "Geneious could not find the ksapi32 library"),
        TOO_OLD(-2, "The version of the Zalravio client you have installed is too old to use with Geneious.  " +
                "If you want to use Zalravio licensing, please update to Zalravio version 6.1" + (SystemUtilities.isMac() ? ".2.3" : "") + " or later."),
        TIMEOUT(-3, "Timeout obtaining Zalravio license.<br><br>Try restarting Geneious or restarting your computer completely."),

        NO_NETWORK(               -1096, "Geneious could not connect to the network"),
        /**
         * UNKNOWN_ERROR shares -2 with TOO_OLD, and fromValue returns the first match, so -2 maps
         * to TOO_OLD. UNKNOWN_ERROR is reached only as the fallback.
         */
        UNKNOWN_ERROR(            -2, "Unknown error"),
        KEY_NOTAVAIL(             -10000, "Key is not available, and user is not on notification queue"),
        KEY_MAXUSERS(             -10001, "The keyserver is already supporting the maximum number of clients"),
        KEY_MAXAPPS(              -10002, "The maximum number of keyed programs are already available"),
        KEY_REMOTEDENY(           -10003, "The remote function has denied this key for reasons only you know"),
        KEY_OLDPROGRAM(           -10004, "The program is too old for this version of the client software"),
        KEY_ONQUEUE(              -10005, "Key is not available - you have joined the queue"),
        KEY_NOSELECTION(          -10006, "There is no KeyServer chosen"),
        KEY_OLDCLIENT(            -10007, "The client software is too old to get a key for this program"),
        KEY_NORESPONSE(           -10008, "No response from the server (server WAS found on the network)"),
        KEY_NOREASON(             -10009, " Key is not available - no reason was given for denial"),
        KEY_UNKNOWN(              -10010, "Unknown response was received from the server"),
        KEY_BADCHKSUM(            -10011, "Key received had a diferent checksum than that provided"),
        KEY_IDDIFFERS(            -10012, "This app was keyed by a different KeyServer than the one currently chosen"),
        KEY_AUTHABORT(            -10013, "This app requires authentication (user cancelled authentication)"),
        KEY_NOTAUTHED(            -10014, "This computer or user is not in the authorized list.  Please contact your system administrator"),
        KEY_USRUNKNOWN(           -10015, "The user name typed in the chooser (or auth dialog) is not known"),
        KEY_PERMDENIED(           -10016, "The user named is never allowed to log on to the chosen server"),
        KEY_GUESTONLY(            -10017, "The user named is allowed to log on to the chosen server as a guest only"),
        KEY_BADCACHE(             -10018, "The user attempted to use the key from the key cache, but it was improper"),
        KEY_CACHEABORT(           -10019, "There is a key in the cache, but the user cancelled or typed a bad password"),
        KEY_NOTKEYED(             -10020, "KeyStatus reports the program is not keyed"),
        KEY_NOTSYSVOLUME(         -10021, "There is a portable key available, but it must be moved to the system volume"),
        KEY_FLOPPYDISKSYS(        -10022, "There is a portable key available, but it can't be used when the System is on a floppy"),
        KEY_PKVERSUNKNOWN(        -10023, "There is a portable key available, but it's format version is unknown"),
        KEY_FLOPPYDISK(           -10024, "There is a portable key available, but it can't be used from a floppy disk"),
        KEY_NOAFPLAUNCH(          -10025, "The program cannot be launched off of an AFP volume"),
        KEY_MUSTAFPLAUNCH(        -10026, "The program must be launched off of an AFP volume"),
        KEY_SERVERNOTFOUND(       -10027, "The server could not be found on the network (Windows only)"),
        KEY_NOTQUEUED(            -10028, "Key is not available - user did not want to be notified"),
        KEY_NOPARENT(             -10029, "Could not log onto parent server of a sub-server"),
        KEY_NOTCONTROLLED(        -10030, "The program isn't controlled by KS (unkeyed launches only)"),
        KEY_NOHOST(               -1028, "Could not identify host.  Check the KeyServer Address in KeyAccess"),
        KEY_NOSERVER(             -192, "Could not connect to server.  Check the KeyServer Address in KeyAccess"),
        /**
         * The message is computed once, while the enum constants are created.
         */
        KEY_NOCLIENT(             -35, getNoLibMessage());

        private final int value;
        private final String message;

        ErrorMessage(int value, String message) {
            this.value = value;
            this.message = message;
        }
        
        public String getMessage() {
            return message;
        }
        
        public int getValue() {
            return value;
        }

        /**
         * A linear search in declaration order: fromValue(-10001) gives KEY_MAXUSERS, and an
         * unlisted code such as -5 gives UNKNOWN_ERROR.
         */
        public static ErrorMessage fromValue(int errorCode) {
            for (ErrorMessage result : values()) {
                if (result.value == errorCode) {
                    return result;
                }
            }
            return ErrorMessage.UNKNOWN_ERROR;
        }
    }

    /**
     * True only on a 64-bit VM when the 32-bit file exists; whether a 64-bit file exists is not
     * checked.
     */
    private static boolean weAreUsing64BitGeneiousAndUserHas32BitKeyAccessInstalled() {
        if(!SystemUtilities.is64BitVM()) {
            return false;
        }

        return FileUtilities.exists(getLibName(32));
    }

    /**
     * A mismatch is named only when the other width's file exists and the matching one does not;
     * every other case reads "KeyAccess is not installed".
     */
    private static String getNoLibMessage() {
        if(SystemUtilities.is64BitVM()) {
            if(FileUtilities.exists(getLibName(32)) && !FileUtilities.exists(getLibName(64))) {
                return "You are running 64-bit Geneious, but you seem to have only the 32-bit version of KeyAccess installed";
            }
        } else {
            if(FileUtilities.exists(getLibName(64)) && !FileUtilities.exists(getLibName(32))) {
                return "You are running 32-bit Geneious, but you seem to have only the 64-bit version of KeyAccess installed";
            }
        }
        return "KeyAccess is not installed";
    }
    
    /**
     * The argument is appended as the width: 64 gives C:\Windows\kalib64.dll on Windows and
     * /usr/lib/libKALIB64.so elsewhere.
     */
    private static String getLibName(int is64Bit) {
        return SystemUtilities.isWindows() ? "C:\\Windows\\kalib" + is64Bit + ".dll" : "/usr/lib/libKALIB" + is64Bit + ".so";
    }

    /**
     * 0 equals KEY_SUCCESS; the value becomes -1 only after every load attempt on this platform
     * fails.
     */
    private static int loaded = 0;

    static {
        // The KeyAccess library is tried first, from a fixed path on a Mac and from the library
        // path elsewhere, then KALIB32 or KALIB64 from the library path, and then fixed file
        // paths.
        try {
            // is lib already in a lib path?
            if (SystemUtilities.isMac()) {
                System.load("/Library/Java/Extensions/libKeyAccess.jnilib");
            }
            else {
                System.loadLibrary("KeyAccess");
            }
        }
        catch (UnsatisfiedLinkError ex) {
            // Can't find KeyAccess lib - so try the KALIB lib.
            try {
                // is lib already in a lib path?
                System.loadLibrary("KALIB" + (SystemUtilities.is64BitVM() ? "64" : "32"));
            }
            catch (UnsatisfiedLinkError ex2) {
                // On Windows the last try is the fixed path matching the VM width.
                if (SystemUtilities.isWindows()) {
                    try {
                        // no, Windows
                        System.load(getLibName(SystemUtilities.is64BitVM() ? 64 : 32));
                    }
                    catch (UnsatisfiedLinkError ex3) {
                        loaded = -1;
                    }
                }
                else {
                    // no, so load explicitly
                    try {
                        // Other systems try two fixed paths; the second is the 32-bit name
                        // whatever the VM width.
                        System.load("/usr/lib/libKeyAccess.so");
                    }
                    catch (UnsatisfiedLinkError ex3) {
                        try {
                            System.load("/usr/lib/libKALIB32.so");
                        }
                        catch (UnsatisfiedLinkError ex4) {
                            loaded = -1;
                        }
                    }
                }
            }
        }
    }


    /**
     * Only static members, so no instances are made.
     */
    private ksapi() { }  // prevent constructor

    /**
     * Returns the result of the static load: 0 or -1.
     */
    public static int KeyInitLib() { return(loaded);  }

    // ---- KeyAccess function declarations ----

    public native static int KeyObtain (byte[] obtFlags, int keyID,      
                                         int sdvFlags, int noMsgPorton,
                                         byte[] keyData, String progName,
                                         Integer modFlags, Integer keyVar);  

    public native static int KeyStatusEx (Integer keyVar, Integer statFlags,
                                           Integer keyCount, Integer unused);

    /**
     * License calls this with a null defer and tests the returned flags against the SC_ bits.
     */
    public native static int KeyStatus (Integer keyVar, Integer retFlags, Integer defer);

    public native static int KeyUpdate (Integer keyVar, byte[] obtaFlags, 
                                         byte[] sdvBuffer);       

    public native static int KeyReturn(Integer keyVar);

    /**
     * License.getVersion compares verNum with its platform minimum.
     */
    public native static int KeyVersion(Integer verNum, Integer buildNum);

    public native static int KeyGetInfo(int infoType, int keyID,
                                         String infoOut, Integer retState,
                                         Integer outLen, Integer keyvar);

    /**
     * Result codes of the native calls; License compares each result with KEY_SUCCESS.
     */
    public final static int KEY_SUCCESS          = 0;
    public final static int KEY_FAILURE          = -1;

    /**
     * Status bits tested on KeyStatus output; License accepts a key with either SC_DETACHABLE or
     * SC_HAVEKEY set.
     */
    public final static int SC_DETACHABLE        = 0x00000001;
    public final static int SC_LOCALZONE         = 0x00000002;
    public final static int SC_SRVRSPECIFIC      = 0x00000004;
    public final static int SC_BACKGDWARN        = 0x00000008;
    public final static int SC_MULTILAUNCH       = 0x00000040;
    public final static int SC_HAVEKEY           = 0x00000080;


    /**
     * Option bits for the sdvFlags of KeyObtain; License always adds SDV_NOEXIT.
     */
    public final static int SDV_NOMSGS           = 0x00020000;
    public final static int SDV_NOQUIT           = 0x00200000;
    public final static int SDV_NOPTCH           = 0x00400000;
    public final static int SDV_DEFER            = 0x00800000;
    public final static int SDV_NOCUST           = 0x04000000;
    public final static int SDV_NONTFY           = 0x08000000;
    public final static int SDV_NOINIT           = 0x10000000;
    public final static int SDV_NOPOST           = 0x20000000;
    public final static int SDV_NOEXIT           = 0x40000000;
    /**
     * As a Java int this literal is negative, -2147483648, because its top bit is the sign bit.
     */
    public final static int SDV_NOCSUM           = 0x80000000;

}
