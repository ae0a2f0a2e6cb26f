/*
 * Decodes a formatted registration code into a user seed, a constant, a sequence number and a
 * registration date. The constructor reads a "%"-separated configuration that sets field lengths,
 * number base, digit map, format template, math operations and scramble order. decode then runs
 * the steps in a fixed order, each reading instance fields the previous step filled: parseRegCode
 * sets regCode and checkDigit, verifyCheckDigit sets checkDigitValid, convertToDecimal sets
 * decimalValue, applyOperations sets values, tokenCount and opsValid, and extractFields fills the
 * results. If a check fails, the later steps are skipped and the getters keep their earlier
 * values, which are null on a fresh decoder.
 */
package com.nordedex.iseek.license;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

final class LicenseKeyDecoder{

    /*Base table is a hashtable which provides the
    text for the number
     */
    private Hashtable baseTable;
    /**
     * Maps each BASEMAP character back to its digit value as a decimal string. baseTable holds the
     * reverse mapping, keyed "0" to base-1.
     */
    private Hashtable reverseTable;
    /**
     * These three lengths start with defaults that applyConfig always overwrites from SDLGTH,
     * CONSTLGTH and SEQL.
     */
    private int seedLength = 30;
    private int constantLength =3;
    private int sequenceLength = 3;
    /**
     * Comma-separated placement tokens such as "U3": the letter chooses seed (U), constant (C),
     * sequence (S) or date (D), and the number is the position in that field.
     */
    private String scramble;

  /** Number of decimal digits that encode each character of the seed.
  */

    private int digitWidth;

    private boolean debug;

    /**
     * Filled by parseRegCode, either from the '^' position of the format or from the last code
     * character.
     */
    private String checkDigit = null;
    // Math ops stores the separate arithmetic operations to be performed on the digits of the seed key.
    private String mathOps;
    /**
     * The code with format characters stripped and the check digit removed; its characters are
     * base-`base` digits.
     */
    private String regCode;
    private String baseMap;
    private String regFormat;
    private String userSeed = null;
    private String constantValue = null;
    private String sequenceNumber = null;
    private String email;
    private String customerName;

    private int base;
    /**
     * One int per digitWidth-digit group of decimalValue, altered by the math operations and then
     * read as character codes.
     */
    private int[] values;
    /**
     * True only when the number of math tokens equals the number of groups; extractFields runs
     * only then.
     */
    private boolean opsValid;
    private Date registrationDate;
    private boolean checkDigitValid = false;
    /**
     * The base-10 form of regCode, held as a string so its length is not bounded by int or long.
     */
    private  String decimalValue;
    /**
     * Number of groups sliced from decimalValue; extractFields compares it with the number of
     * scramble tokens.
     */
    private int  tokenCount;

   

    /**
     * The configuration is parsed at once, so a numeric key that is missing makes
     * Integer.parseInt(null) throw NumberFormatException here.
     */
    public LicenseKeyDecoder(boolean debug, String configEncoded){
        this.debug = debug;
        loadConfig(configEncoded);
    }

    private void loadConfig(String configEncoded) {
        Hashtable configSettings = parseConfigString(configEncoded);
        applyConfig(configSettings);
    }

    /**
     * BASEMAP must have at least BASE characters, and its i-th character stands for digit i. With
     * BASE 3 and map "XYZ", baseTable maps "1" to "Y" and reverseTable maps "Y" to "1". A repeated
     * character keeps the later index in reverseTable.
     */
    public void applyConfig(Hashtable h) {
        if(debug) System.out.println(h);
        seedLength = Integer.parseInt((String)h.get("SDLGTH"));
        sequenceLength = Integer.parseInt((String)h.get("SEQL"));
        constantLength = Integer.parseInt((String)h.get("CONSTLGTH"));
        mathOps =(String) h.get("MATH"); 
        digitWidth = Integer.parseInt((String)h.get("ASCDIG"));
        scramble =(String) h.get("SCRMBL");
        base = Integer.parseInt((String)h.get("BASE"));
        baseMap=(String) h.get("BASEMAP");
        regFormat=(String) h.get("REGFRMT");
        if(debug)System.out.println("The seed length is : " +seedLength);
        if(debug)System.out.println("The sequence length is " +sequenceLength);
        if(debug)System.out.println("The constant length is: "+constantLength);
        baseTable = new Hashtable();
        reverseTable = new Hashtable();
        for(int i = 0; i < base; i++) {
            String key = Integer.toString(i);
            String value = String.valueOf(baseMap.charAt(i));
            baseTable.put(key, value);
            reverseTable.put(value, key);
        }
        if(debug)System.out.println("Base Table: " + baseTable + "\nReverse Table: " + reverseTable);
    }

    /**
     * Walks the format and the code side by side. '#' copies the code character, '^' takes it as
     * the check digit, and any other format character (a dash or a fixed letter) is skipped. '['
     * hands both remainders to applyTemplate and stops. For format "AB-^##" and code "AB-7xy", the
     * prefix is skipped, 7 is the check digit and regCode is "xy".
     */
    public void parseRegCode(String regCodeFormatted){
        if(debug)System.out.println("The formatted regcode is:" + regCodeFormatted);
        boolean containsCheckDigitInRegformat = false;
        //parse the regcode and store the check digit
        StringBuffer sb = new StringBuffer();
        int len = regCodeFormatted.length();
        for(int i = 0; i < len; i++) {
            try {
                char ltr = regFormat.charAt(i);
                if (ltr == '#') {
                    sb.append(regCodeFormatted.charAt(i));
                } else if(ltr == '^') {
                    containsCheckDigitInRegformat = true;
                    checkDigit = String.valueOf(regCodeFormatted.charAt(i));
                } else if(ltr == '[') {
                    String tplMap = regFormat.substring(i, regFormat.length());
                    String tplCode = regCodeFormatted.substring(i, regCodeFormatted.length());
                    String appliedCode = applyTemplate(tplMap, tplCode);
                    sb.append(appliedCode);
                    break;
                }
            } catch(StringIndexOutOfBoundsException e) {
                // A code longer than the format makes regFormat.charAt throw, and the rest of the
                // code is then kept unchanged.
                sb.append(regCodeFormatted.substring(i, len));
                break;
            }
        }
        regCode = sb.toString();
        if(debug)System.out.println("Registraion code is" +regCode);
        if(!containsCheckDigitInRegformat) {
            // without a '^' in the format the check digit is the last character
            checkDigit = regCode.charAt(regCode.length()-1)+"";
            regCode = regCode.substring(0, regCode.length()-1);
        }
        if(debug)System.out.println("The regcode is : " + regCode +" and the check digit is " + checkDigit);
    }

    /**
     * Strips the brackets and keeps the code characters at positions marked '#' in the stripped
     * template, dropping the others. Code beyond the template length is appended. With template
     * "[-#]" and code "-5Z", the template becomes "-#", "5" is kept, i ends at 2, and "Z" is
     * appended, giving "5Z". A code shorter than the template breaks out with i at or past its
     * length, so nothing is appended.
     */
    public String applyTemplate(String tplMap, String tplCode) {
         tplMap = tplMap.replaceAll("\\[", "");
         tplMap = tplMap.replaceAll("\\]", "");
         System.out.println(tplMap + " " + tplCode);

         StringBuilder sb = new StringBuilder();
         int i;
         for(i = 0; i < tplMap.length(); i++) {
             if(tplMap.charAt(i) == '#') {
                try {
                    sb.append(String.valueOf(tplCode.charAt(i)));

                } catch(StringIndexOutOfBoundsException e) {
                    break;
                }
             }
         }
         if(i < tplCode.length()) {
            sb.append(tplCode.substring(i, tplCode.length()));
         }

         System.out.println(sb.toString());

        return sb.toString();
     }

    /**
     * Weights run 2, 1, 2, … from the rightmost character. The weighted sum modulo base is mapped
     * back through baseTable and compared with the given check digit. With base 30 and digit
     * values 4 then 7, the sum is 7·2 + 4·1 = 18, so the expected check digit is the map character
     * for "18".
     */
    public void verifyCheckDigit(String regCode, String checkDigitFromRegCode){
      //We are doing the following 1 2 1 2 type of weights
      int sum = 0;
      int oddEvenIndex = 2;
         try{
            for(int i = regCode.length()-1; i >=0 ; i--){
                String digit = String.valueOf(regCode.charAt(i));
                String value = (String) reverseTable.get(digit);
                if(debug)System.out.println("Digit: " + digit + "Value : " + value);
                sum += oddEvenIndex * Integer.parseInt(value);
                if(oddEvenIndex==2) oddEvenIndex = 1;
                else  oddEvenIndex = 2;
            }
         }
         catch(NumberFormatException nfe){
            if(debug)System.out.println("Invalid reg code for the selected config Data");
         }
            // The sum is never negative, so the remainder lies in 0 to base-1 and the lookup
            // always finds a character.
            int remainder = sum%base;
            String calculatedCheckDigit  = (String)baseTable.get(""+remainder);
         if(debug)System.out.println("The calculated check Digit is :" + calculatedCheckDigit+" and that from regcode is:"+checkDigitFromRegCode);

         if(calculatedCheckDigit.equals(checkDigitFromRegCode)){
            checkDigitValid = true;
            if(debug)System.out.println("The check digit is verified.");
         }
         else {
              checkDigitValid = false;
         }
    }

    public boolean isValid(){
        return checkDigitValid;
    }

    /**
     * Reads regCode as a base-`base` number, most significant character first. Each character's
     * digit value is multiplied by base raised to its distance from the right end, and the
     * products are added with BigNumber's string arithmetic. With base 30 and digits 2 and 5, the
     * result is 2·30 + 5, which is 65.
     */
    public void convertToDecimal(){
        int rcLen = regCode.length();
        String sum = "0";
        String radix = String.valueOf(base);
        int index=rcLen-1;
        for(int i = 0; i < rcLen; i++){
            sum = BigNumber.addStrings(sum, BigNumber.multiply(BigNumber.pow(radix, i), (String)reverseTable.get(String.valueOf(regCode.charAt(index)))));
            index--;
        }
        if(debug)System.out.println("The number after converting to base ten is" + sum);
        decimalValue = sum;
    }

    public void applyOperations(){
        //Now we apply seperate arithmetic operations to the digits of seed
       StringTokenizer st;
       int []tmpValues =null;

      // One leading zero is added when the length is not a multiple of the width. For width 2,
      // "12345" becomes "012345" and is sliced into 1, 23 and 45.
      if(digitWidth ==2){
          if(decimalValue.length()%2!=0)
             decimalValue = "0"+decimalValue;
          tmpValues = new int[decimalValue.length()/2];
      }
       else if(digitWidth==3){
           if(decimalValue.length()%3!=0)
             decimalValue = "0"+decimalValue;
          tmpValues = new int[decimalValue.length()/3];
      }

       int start = 0;
       int end = digitWidth;//of slicing
       tokenCount = 0;
       for(int i = 0; i < tmpValues.length; i++){
           tmpValues[i]= Integer.parseInt(decimalValue.substring(start, end));
           tokenCount++;
           start = end;
           end  = end + digitWidth;
           if(debug){
                if(i==0)System.out.print("The decimal number is: ");
                System.out.print(tmpValues[i]+" ");
           }
       }

       values = tmpValues;
       if(debug)System.out.println("The arithmetic ops are." + mathOps);
       rejoinTokens(mathOps, ",,", "");
       // The "," tokenizer treats each run of commas as one separator, so "R,,0A,," yields the
       // tokens "R" and "0A".
       st = new StringTokenizer(mathOps, ",");
       int index=0,i;
       i=0;
         // Each math token acts on the value at the same position. Its last character is the
         // operation and the digits before it are the operand. A bare letter such as "R" leaves
         // arg at 0, because parseInt("") throws and the exception is ignored.
         while(st.hasMoreTokens()){
            String tmp = st.nextToken();
            i++;
            int arg=0;
            char sign;
            int addAscDiff =32; // Ascii diifference between small and capital letters
            try{
                arg = Integer.parseInt(tmp.substring(0,tmp.length() - 1));
            }
            catch(Exception e){ }
            sign = tmp.charAt(tmp.length()-1);
            if(debug)System.out.println("The token is :"+tmp+ "operation is" + sign+ "operand is" + arg);

            switch (sign) {
                case 'A' :
                    values[index] = values[index] - arg;
                    break;
                case 'M' :
                    values[index] = values[index] / arg;
                    break;
                case 'S' :
                    values[index] = values[index] + arg;
                    break;
                // Swaps the two digits: 47 becomes "7" + "4", which is 74. With width 3, the last
                // digit is dropped first, so 475 becomes 47 and then 74. A single digit 5 becomes
                // "50".
                case 'R' :
                    if(digitWidth ==3) values[index] = values[index]/10; //works only for 3 digits ascii
                    String num = String.valueOf(values[index]%10)+ (values[index]/10);
                    values[index] = Integer.parseInt(num);
                    break;
                default :
                    break;
            } // end of switch for only alphabet and special chars
            if(debug)System.out.println(values[index]+" : " + (char)values[index]);
            index++;

     }

     for(int j=0;j<values.length;j++){
         if(debug)System.out.print(values[j]+" ");
     }

     // i counts the math tokens. A count that differs from the number of groups marks the
     // operations invalid, and decode then skips extractFields.
     if(tokenCount!=i){
         opsValid=false;
     }
     else
        opsValid=true;
    }
  /** Splits the given string at any of the delimiter characters and joins the tokens again,
    each followed by the new joiner.
    @param original the string to rejoin
   */

    private String rejoinTokens(String original, String delimList, String newJoiner) {
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(original, delimList);
        while(st.hasMoreTokens()) {
            sb.append(st.nextToken());
            sb.append(newJoiner);
        }
        return sb.toString();
    }

    public void extractFields(){
         char[] tmpSeed = new char[seedLength];
         char[] tmpConst = new char[constantLength];
         char[] tmpSeq = new char[sequenceLength];
         char[] tmpDat = new char[4];//Always expect upto a 4 digit date
         StringBuffer scrmbleCheckValue = new StringBuffer();

        StringTokenizer st = new StringTokenizer(scramble, ",");
        int i=0;
        String tmp;
        String tokenType;
        int index;
        while(st.hasMoreTokens()){
        try{
            tmp = st.nextToken();
            tokenType = tmp.substring(0,1);
            scrmbleCheckValue.append(String.valueOf((char)values[i]));
            index = Integer.parseInt(tmp.substring(1,tmp.length()));
            if(tokenType.equals("U")){
               tmpSeed[index] = (char) values[i];
            }
            else if(tokenType.equals("C")){
                tmpConst[index] = (char) values[i];
            }
            else if(tokenType.equals("S")){
                tmpSeq[index] = (char) values[i];
            }
            else if(tokenType.equals("D")){
                tmpDat[index] = (char) values[i];
            }
            }catch (NullPointerException ne){}
           i++;
        }

        // The results are set only when the scramble tokens match the number of values. Otherwise
        // the fields keep their previous values.
        if(i == tokenCount){
            userSeed = new String(tmpSeed);
            constantValue = new String(tmpConst);
            sequenceNumber = new String(tmpSeq);
            //compute dates as per the specifications
            registrationDate = computeExpiry(new String(tmpDat),LicenseState.currentTime());
            if(debug)System.out.println("\nThe scrambled SEED was :"+scrmbleCheckValue.toString());
            if(debug)System.out.println("\nUser seed :"  + new String(tmpSeed));
            if(debug)System.out.println("Constant: " + new String(tmpConst));
            if(debug)System.out.println("Sequence :" + new String (tmpSeq));
            if(debug)System.out.println("Date :" + registrationDate);
        }
    }

     /**
      * The code's first three characters are the day of the year and its fourth is the last digit
      * of the year. The decade comes from the current clock year, so in a year 20d? the code
      * "0455" gives day 45 of 20d5 at 23:59:59.000. If that lands more than six months after
      * entryDate, the date moves ten years back.
      */
     private Date computeExpiry(String code,Date entryDate){
        Calendar calendarExpiry = new GregorianCalendar();
        int currentYear = calendarExpiry.get(Calendar.YEAR);
        int indexDay = Integer.parseInt(code.substring(0, code.length()-1));
        int indexYear = Integer.parseInt("20"+String.valueOf((currentYear-2000)/10)+String.valueOf(code.charAt(3)));
        if(debug)System.out.println("The year is :" + indexYear + " and day of the year is " +indexDay);
        calendarExpiry.set (Calendar.DAY_OF_YEAR,indexDay);
        calendarExpiry.set (Calendar.YEAR,indexYear);
        calendarExpiry.set (Calendar.HOUR_OF_DAY,23);
        calendarExpiry.set (Calendar.MINUTE,59);
        calendarExpiry.set (Calendar.SECOND,59);
        calendarExpiry.set (Calendar.MILLISECOND,0);
        Date expireDate = calendarExpiry.getTime();
        Calendar compareRange = new GregorianCalendar();
        compareRange.setTime(entryDate);
        compareRange.add(Calendar.MONTH,6);
        Date compareRangeDate = compareRange.getTime();
        // a date more than six months ahead belongs to the previous decade
        if(compareRangeDate.before(expireDate)){
            calendarExpiry.add(Calendar.YEAR, -10);
            expireDate = calendarExpiry.getTime();
            }
        return expireDate;
     }

     /** This is the main method whic calls the other mathods according to the sequence in which
       scrambling was donne in encoding the seed.
      @param encodedString is the encoded seed string which contains all the information about thee
      registered user and the encoding information .
    */
    public void decode(String encodedString){

        // Each step relies on fields the previous one set, so the order matters. The results are
        // not reset, so a reused decoder keeps the output of its last full decode when a later one
        // stops early.
        parseRegCode(encodedString);
        verifyCheckDigit(regCode, checkDigit);
        if(isValid()){
            convertToDecimal();
            applyOperations();
            if(opsValid==true)
                extractFields();
            else {}
        }
        else{/*Registration code is not valid*/}
    }
    
    public String getUserSeed(){
        return userSeed;
    }

    public String getConstantValue(){
        return constantValue;
    }

    public String getSequenceNumber(){
        return sequenceNumber;
    }

    public Date getRegistrationDate(){
        return registrationDate;
    }

    /**
     * Splits on '%' and, for each token, takes the text before the first ':' as the key and the
     * rest as the value, so "X:a:b" maps X to "a:b". A token without ':' throws in substring and
     * is printed and skipped. An empty value stops parsing, so "A:1%B:%C:2" gives only {A=1}.
     */
    public Hashtable parseConfigString(String confString) {
        Hashtable hCon = new Hashtable(); 
        StringTokenizer st = new StringTokenizer(confString, "%");
        String token;
        String key = null;
        String val = null;
        boolean validToken;
        if(debug) System.out.println(confString);
        while(st.hasMoreTokens()) {
            try {
                token = st.nextToken();
                int index = token.indexOf(':');
                key = token.substring(0,index);
                val = token.substring(index+1, token.length());
                validToken = val != null && !val.equals("");
                if(validToken) {
                    if(debug) {
                        System.out.println("The key is " + key + " The value is " + val);
                    }
                    hCon.put(key, val);
                }
                else {
                    // an empty value ends the configuration
                    break;
                }
            } catch(StringIndexOutOfBoundsException e) {
                System.out.println(e);
            }
        }
        return hCon;
    }

    /**
     * Returns the email.
     * @return String
     */
    public String getEmail()
    {
        return email;
    }

    /**
     * Sets the email.
     * @param e The email to set
     */
    public void setEmail(String e)
    {
        email = e;
    }

    /**
     * Returns the customerName.
     * @return String
     */
    public String getCustomerName()
    {
        return customerName;
    }

    /**
     * Sets the customerName.
     * @param custName The customerName to set
     */
    public void setCustomerName(String custName)
    {
        customerName = custName;
    }

    /**
     * Runs a full decode on a sample code and configuration and prints the four results.
     */
    public static void main(String args[]){
        String encodedSeed = "PROD-CE0NYL-QER3H-5XE9L-M80C7-EC";
        String configEncoded = "SUPPLIERID:sample_test%E:1%N:1%H:1%COMBO:ee%SDLGTH:10%CONSTLGTH:1%CONSTVAL:F%SEQL:1%ALTTEXT:Contact sales@vendor.example to obtain your registration code%SCRMBL:D1,,D0,,C0,,U8,,U5,,U3,,U2,,S0,,U9,,U6,,U4,,D2,,U1,,D3,,U0,,U7,,%ASCDIG:2%MATH:R,,R,,R,,R,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,%BASE:30%BASEMAP:HAKTNEDQ9M0318Y65PFCJX4WLG27UR%REGFRMT:PROD-^#####-#####-#####-#####-##[-#]";

        LicenseKeyDecoder lkd = new LicenseKeyDecoder(false, configEncoded);
        lkd.decode(encodedSeed);

        System.out.println("The User seed is:      " + lkd.getUserSeed());
        System.out.println("The constant value is: " + lkd.getConstantValue());
        System.out.println("The sequence number:   " + lkd.getSequenceNumber());
        System.out.println("The registration code date is: " + lkd.getRegistrationDate());
        lkd.setEmail("user@mail.example");
    }
}
