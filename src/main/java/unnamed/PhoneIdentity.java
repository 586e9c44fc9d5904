/*
 * Reads the phone's cell, area, country and network codes, IMSI and IMEI from system properties,
 * trying lists of vendor-specific property names. advance counts a 15-second timeout down by the
 * elapsed time it is given, and each time it expires it re-reads the properties. For each code it
 * remembers the key that supplied the value, so later passes read only that key. A summary string
 * and four integers are rebuilt when the cell or area changed or forceRefresh is set, and takeInfo
 * hands the summary out once and clears forceRefresh.
 */
package unnamed;

public final class PhoneIdentity {
   private static final String[] CELL_ID_KEYS = new String[]{"CellId", "phone.cid", "Cell-ID", "com.samsung.cellid", "com.siemens.cellid", "com.nokia.mid.cellid", "CELLID", "Cell ID", "ID", "Cellid", "CellID", "com.sonyericsson.net.cellid"};
   private static final String[] IMSI_KEYS = new String[]{"IMSI", "imsi", "phone.imsi", "com.nokia.mid.mobinfo.IMSI", "com.nokia.mid.imsi", "com.sonyericsson.imsi", "com.nokia.mid.imsi"};
   private static final String[] IMEI_KEYS = new String[]{"IMEI", "imei", "phone.imei", "com.nokia.IMEI", "com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei", "com.siemens.imei"};
   private static final String[] LAC_KEYS = new String[]{"LocAreaCode", "com.nokia.mid.loc", "LAC", "com.sonyericsson.net.lac", "phone.lac"};
   private static final String[] MCC_KEYS = new String[]{"MCC", "com.sonyericsson.net.cmcc", "mcc", "com.sonyericsson.net.mcc"};
   private static final String[] MNC_KEYS = new String[]{"MNC", "com.sonyericsson.net.cmnc", "mnc", "com.sonyericsson.net.mnc"};
   /**
    * Milliseconds left before the next property check; advance subtracts from it and restores
    * 15000 when it reaches zero.
    */
   private static long refreshTimeout = 15000L;
   public static boolean forceRefresh = false;
   /** Set when the server confirms the phone's identity (packet 100 starting with byte 1). */
   public static boolean identityConfirmed = false;
   private static String info = null;
   private static String cellId = null;
   private static String imsi = null;
   private static String imei = null;
   private static String lac = null;
   private static String mcc = null;
   private static String mnc = null;
   private static String cellIdKey = null;
   private static String lacKey = null;
   private static String mccKey = null;
   private static String mncKey = null;
   /**
    * Cell, area, country and network codes as integers, in that order; getNumericValues returns
    * this same array every time.
    */
   private static final int[] values = new int[4];

   /**
    * Passing the current time in milliseconds as the elapsed value drives the countdown far below
    * zero, so this call always runs the check.
    */
   public static void refresh() {
      advance(System.currentTimeMillis());
   }

   public static void advance(long elapsed) {
      refreshTimeout -= elapsed;

      try {
         if (refreshTimeout <= 0L) {
            refreshTimeout = 15000L;
            String property;
            boolean cellChanged = false;
            if (cellIdKey != null) {
               if ((property = System.getProperty(cellIdKey)) != null && !property.equals(cellId)) {
                  cellId = property;
                  cellChanged = true;
               }
            } else {
               // The loop does not stop at the first hit: a later key with a different value
               // replaces the earlier one, so keys giving "1" then "2" leave cellId "2" and
               // remember the second key.
               for(int i = 0; i < CELL_ID_KEYS.length; ++i) {
                  if ((property = System.getProperty(CELL_ID_KEYS[i])) != null && !property.equals(cellId)) {
                     cellId = property;
                     cellChanged = true;
                     cellIdKey = CELL_ID_KEYS[i];
                  }
               }
            }

            update: {
               // without a change of cell or area the info is rebuilt only on request
               if (!cellChanged) {
                  boolean lacChanged = false;
                  if (lacKey != null) {
                     if ((property = System.getProperty(lacKey)) != null && !property.equals(lac)) {
                        lac = property;
                        lacChanged = true;
                     }
                  } else {
                     for(int i = 0; i < LAC_KEYS.length; ++i) {
                        if ((property = System.getProperty(LAC_KEYS[i])) != null && !property.equals(lac)) {
                           lac = property;
                           lacChanged = true;
                           lacKey = LAC_KEYS[i];
                        }
                     }
                  }

                  // Leaving the block skips the rebuild, but the IMEI lookup below still runs.
                  if (!lacChanged && !forceRefresh) {
                     break update;
                  }
               }

               boolean mccChanged = false;
               if (mccKey != null) {
                  if ((property = System.getProperty(mccKey)) != null && !property.equals(mcc)) {
                     mcc = property;
                     mccChanged = true;
                  }
               } else {
                  for(int i = 0; i < MCC_KEYS.length; ++i) {
                     if ((property = System.getProperty(MCC_KEYS[i])) != null && !property.equals(mcc)) {
                        mcc = property;
                        mccChanged = true;
                        mccKey = MCC_KEYS[i];
                     }
                  }
               }

               boolean mncChanged = false;
               if (mncKey != null) {
                  if ((property = System.getProperty(mncKey)) != null && !property.equals(mnc)) {
                     mnc = property;
                     mncChanged = true;
                  }
               } else {
                  for(int i = 0; i < MNC_KEYS.length; ++i) {
                     if ((property = System.getProperty(MNC_KEYS[i])) != null && !property.equals(mnc)) {
                        mnc = property;
                        mncChanged = true;
                        mncKey = MNC_KEYS[i];
                     }
                  }
               }

               // The IMSI is looked up until one is found and is not read again after that.
               if (imsi == null) {
                  imsi = findProperty(IMSI_KEYS);
               }

               // fall back to the country and network codes contained in the IMSI
               if (imsi != null && (mcc == null || mnc == null)) {
                  // E.g. an IMSI of 250011234567890 gives mcc 250 and mnc 01; an IMSI shorter than
                  // 5 characters throws here and is caught below.
                  mcc = imsi.substring(0, 3);
                  mnc = imsi.substring(3, 5);
               }

               // info is set before parsing, so a null or non-numeric code throws
               // NumberFormatException after info is updated, leaves values partly written and
               // skips the IMEI lookup on this pass.
               info = "cell=" + cellId + "\nlac=" + lac + "\nmcc=" + mcc + "\nmnc=" + mnc;
               values[0] = Integer.parseInt(cellId);
               values[1] = Integer.parseInt(lac);
               values[2] = Integer.parseInt(mcc);
               values[3] = Integer.parseInt(mnc);
            }

            // The IMEI is looked up until found; if no key has it, the fixed text is stored and no
            // later pass looks again.
            if (imei == null && (imei = findProperty(IMEI_KEYS)) == null) {
               imei = "NO IMEI";
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns the value of the first key in list order that has a non-null property, or null when
    * none does.
    */
   private static String findProperty(String[] keys) {
      for(int i = 0; i < keys.length; ++i) {
         String property;
         if ((property = System.getProperty(keys[i])) != null) {
            return property;
         }
      }

      return null;
   }

   /**
    * Both getters return an empty string rather than null while the value is unknown.
    */
   public static String getImei() {
      return imei != null ? imei : "";
   }

   public static String getImsi() {
      return imsi != null ? imsi : "";
   }

   public static int[] getNumericValues() {
      return values;
   }

   /**
    * Hands the summary out once: a second call before the next rebuild returns null.
    */
   public static String takeInfo() {
      String result = info;
      info = null;
      forceRefresh = false;
      return result;
   }
}
