/*
 * Decides whether the program runs licensed and with how many seats, and checks that a library jar
 * matches stored values. verifyLicense reads the key, registration and count files, passes them to
 * validateKey, and sets the shared static licensed, seatCount and startTime. checkClasspath and
 * getSeatCount report that state afterwards, and recheckLicense repeats the check once more than
 * an hour has passed. Both verifyLicense and validateKey compare the jar's entries against a
 * license data file whose colon-separated fields hold, from index 2 on, three fields per entry.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public final class LicenseChecker {

	/**
	 * Result of the last verifyLicense: false before it runs, after the trial fallback and when
	 * the key fails validation.
	 */
	private static boolean licensed;
	private static long startTime;
	/**
	 * Seat limit. It is 5 by default and after the trial fallback, and is replaced only when the
	 * key validates.
	 */
	private static int seatCount = 5;
	
	public static void verifyLicense()throws Exception{
		
		//record start time
		startTime = System.currentTimeMillis();
		
		//test license
		String key,registeredTo,counts,plainText;
		// If any of the three files is missing or unreadable, an IOException leaves the program in
		// trial mode with 5 seats.
		try{
			key = readFile("../conf/yek_1");
			registeredTo = readFile("../../registeredto.txt");
			counts = readFile("../conf/pl");
			// The registration text and count are joined with fixed separators, so editing either
			// file changes the double MD5 that validateKey checks.
			plainText = registeredTo+"#!$"+counts+"%@*";
		}catch(IOException exp){
			//no license file return with default seat count and license=false
			Logger.getRootLogger().info("Currently running trial version of Lessons Learned Server.");
			seatCount=5;
			licensed = false;
			return;
		}
		//validate key
		licensed = validateKey(plainText,key);
		if(licensed){
			// The count file must hold only a decimal integer, because parseInt gets its raw text.
			seatCount = Integer.parseInt(counts);
		}
		
		//*****************VERIFY SOME CRITICAL FILES HAVEN'T BEEN TAMPERED WITH*******
		
		//if the jar entry sizes don't match the license file, stall for a long time
		String licFilePath = "../conf/global.lic";
		String checkFile = "./lib/conn-pool.jar";
		
		//read lic file
		String lastLine=null;
		// Field 2 and every third field after it (2, 5, 8, ...) must equal, in base 29, the size
		// of the next non-directory jar entry in the jar's entry order; a 1000-byte entry is
		// written as "15e".
		try{
			FileInputStream lis = new FileInputStream(licFilePath);
			byte[] licenseData = new byte[(int)new File(licFilePath).length()];
			lastLine = null;
			lis.read(licenseData);
			lis.close();
			lastLine = new String(licenseData);
			String dataParts[] = lastLine.split(":");
		
			//compare entry sizes
			int licPartCounter = 2;
			JarFile jf = new JarFile(checkFile);
		    Enumeration jeEn = jf.entries();
		      while (jeEn.hasMoreElements()){
		        JarEntry je = (JarEntry)jeEn.nextElement();
		        if (je.isDirectory())continue;
		        if(!dataParts[licPartCounter].equals(Long.toString(je.getSize(),29))){
		        	throw new Exception("");
		        }
		        licPartCounter+=3;
		      }
		}catch (Exception exp) {
			// Any mismatch, read error or too few fields ends up here and blocks the calling
			// thread for a million one-second sleeps.
			for(int y=0;y<1000000;y++){
				Thread.sleep(1000);
			}
		}

		int badSeatCounts[] = new int[]{15,50,100};
		for(int i=0;i<badSeatCounts.length;i++){
			Random rr = new Random();
			rr.nextInt();
		}
	}
	
	/**
	 * Counts whole minutes since the last verifyLicense: 61 minutes triggers a new check and 60
	 * does not. Because verifyLicense resets startTime, checks happen at most once per hour.
	 */
	public static void recheckLicense()throws Exception{
		if((((System.currentTimeMillis()-startTime)/(1000*60)))>60){
			verifyLicense();
		}
	}
	
	/**
	 * Ends the process with status 0 unless the class path exactly equals one of two fixed jar
	 * lists, separated by ';' or ':' and in that order. Otherwise it returns the licensed flag
	 * from the last verifyLicense.
	 */
	public static boolean checkClasspath(){
		String cp = System.getProperty("java.class.path");
		if(!cp.equals("lib/conn-pool.jar;lib/wrapper.jar;lib/log4j-1.2.13.jar;lib/Tidy.jar;lib/mm.mysql-2.0.4-bin.jar;lib/lucene-core-1.9.1.jar;lib/highlighter.jar")
			&& !cp.equals("lib/conn-pool.jar:lib/log4j-1.2.13.jar:lib/Tidy.jar:lib/mm.mysql-2.0.4-bin.jar:lib/lucene-core-1.9.1.jar:lib/highlighter.jar")){
			Logger.getRootLogger().fatal("Classpath does not match original path. Exiting.");
			System.exit(0);
		}
		return licensed;
	}
	
	public static int getSeatCount(){
		return seatCount;
	}
	
	/**
	 * Checks the 24-character key against the registration text passed as toString. About one call
	 * in four first verifies the jar against the license data file and ends the process on any
	 * mismatch or error.
	 */
	private static boolean validateKey(String toString,String key)throws Exception{
		//condition to spend a while calculating jar hashes
		Random rr0 = new Random();
		if(rr0.nextInt()%4==0){
			String licFilePath = "../conf/global.lic";
			String checkFile = "./lib/conn-pool.jar";
			//read lic file
			String lastLine=null;
			try{
				FileInputStream lis = new FileInputStream(licFilePath);
				byte[] licenseData = new byte[(int)new File(licFilePath).length()];
				int counter = 0;
				lastLine = null;
				lis.read(licenseData);
				lis.close();
				lastLine = new String(licenseData);
				String dataParts[] = lastLine.split(":");
			
				//hash jar
				MessageDigest md = MessageDigest.getInstance("MD5");
				// The digest always covers the full 2 MiB buffer. The base-29 form of its absolute
				// value must equal field 1 of the license data file.
				byte[] jarBytes = new byte[2097152];
				FileInputStream jis = new FileInputStream(checkFile);
				jis.read(jarBytes);
				md.update(jarBytes);
				byte[] digest = md.digest();		
				//make a string version of the hash
				BigInteger integerForm = new BigInteger(digest);
				String hashString = integerForm.abs().toString(29);
			
				//compare hashes
				if(!(dataParts[1].equals(hashString))){
					throw new Exception("");
				}else{
					int licPartCounter = 2;
					JarFile jf = new JarFile(checkFile);
				    Enumeration jeEn = jf.entries();
				      while (jeEn.hasMoreElements()){
				        JarEntry je = (JarEntry)jeEn.nextElement();
				        if (je.isDirectory())continue;
				        // Each entry's CRC sits two fields after its size, at fields 4, 7, 10, ...
				        // in base 29.
				        if(!dataParts[licPartCounter+2].equals(Long.toString(je.getCrc(),29))){
				        	throw new Exception("");
				        }
				        licPartCounter+=3;
				      }
				}
			}catch (Exception exp) {
				System.exit(0);
			}
		}
		//end condition
		
		//make arguments uppercase
		toString = toString.toUpperCase();
		key = key.toUpperCase();
		
		// A shorter key would make the charAt calls below fail, so length is checked before them.
		if(key.length()!=24){
			return false;
		}
		// Characters 0, 11, 5 and 16, read as a decimal number, must be a multiple of 19; "0019"
		// passes. A non-digit throws NumberFormatException out of the whole check.
		if(!(Integer.valueOf(String.format("%1$c%2$c%3$c%4$c"
				,key.charAt(0),key.charAt(11),key.charAt(5),key.charAt(16))
				).intValue()%19==0)){
			return false;
		}
		// Characters 10, 1, 15 and 6, read in base 36, must be a multiple of "19" in base 36,
		// which is 45; "0019" passes.
		if(!(Integer.valueOf(String.format("%1$c%2$c%3$c%4$c"
				,key.charAt(10),key.charAt(1),key.charAt(15),key.charAt(6)),36
				).intValue()%Integer.valueOf("19",36).intValue()==0)){
			return false;
		}
		// Characters 3, 8, 13 and 18, and the last four key characters, must equal the first and
		// the last four characters of the base-36 double MD5 of the registration text.
		String seatDiv = String.format("%1$c%2$c%3$c%4$c",
				key.charAt(3),key.charAt(8),key.charAt(13),key.charAt(18));
		String seatCountFromKey = key.substring(key.length()-4, key.length());
		
		//double MD5 of the registration text
		MessageDigest md = MessageDigest.getInstance("MD5");
	    md.update(toString.getBytes());
	    byte bytes[] = md.digest();
	    //convert bytes to hex
	    BigInteger integerForm = new BigInteger(bytes);
	    // The first digest becomes an unpadded hex string of its absolute value, and that string
	    // is hashed again.
	    String fixedUpPass = integerForm.abs().toString(16);
	    md = MessageDigest.getInstance("MD5");
	    md.update(fixedUpPass.getBytes());
	    bytes = md.digest();
	    integerForm = new BigInteger(bytes);
	    fixedUpPass = integerForm.abs().toString(36).toUpperCase();
	    
	    if(!seatDiv.equals(fixedUpPass.substring(0, 4))){
	    	return false;
	    }
	    if(!seatCountFromKey.equals(
	    		fixedUpPass.substring(fixedUpPass.length()-4,fixedUpPass.length()))){
	    	return false;
	    }
	    
	    //check characters: last base-29 digit of the sum of three key characters
	    //1st set
	    Integer valueA1,valueA2,valueA3,valueA4;
	    // Each set adds the base-36 values of three key characters and keeps the last base-29
	    // digit. For example, '1', '2' and 'A' give 1+2+10=13, written "D", so character 2 must be
	    // 'D'.
	    valueA1 = Integer.valueOf(new Character(key.charAt(0)).toString(), 36).intValue();
	    valueA2 = Integer.valueOf(new Character(key.charAt(1)).toString(), 36).intValue();
	    valueA3 = Integer.valueOf(new Character(key.charAt(3)).toString(), 36).intValue();
	    valueA4 = (valueA1+valueA2+valueA3);
	    String str = Integer.toString(valueA4,29).toUpperCase();
	    char B3 = str.charAt(str.length()-1);
	    //2nd set
	    Integer valueB1,valueB2,valueB3,valueB4;
	    valueB1 = Integer.valueOf(new Character(key.charAt(5)).toString(), 36).intValue();
	    valueB2 = Integer.valueOf(new Character(key.charAt(6)).toString(), 36).intValue();
	    valueB3 = Integer.valueOf(new Character(key.charAt(8)).toString(), 36).intValue();
	    valueB4 = (valueB1+valueB2+valueB3);
	    str = Integer.toString(valueB4,29).toUpperCase();
	    char B6 = str.charAt(str.length()-1);
	    //3rd set
	    Integer valueC1,valueC2,valueC3,valueC4;
	    valueC1 = Integer.valueOf(new Character(key.charAt(10)).toString(), 36).intValue();
	    valueC2 = Integer.valueOf(new Character(key.charAt(11)).toString(), 36).intValue();
	    valueC3 = Integer.valueOf(new Character(key.charAt(13)).toString(), 36).intValue();
	    valueC4 = (valueC1+valueC2+valueC3);
	    str = Integer.toString(valueC4,29).toUpperCase();
	    char B1 = str.charAt(str.length()-1);
	    //4th set
	    Integer valueD1,valueD2,valueD3,valueD4;
	    valueD1 = Integer.valueOf(new Character(key.charAt(15)).toString(), 36).intValue();
	    valueD2 = Integer.valueOf(new Character(key.charAt(16)).toString(), 36).intValue();
	    valueD3 = Integer.valueOf(new Character(key.charAt(18)).toString(), 36).intValue();
	    valueD4 = (valueD1+valueD2+valueD3);
	    str = Integer.toString(valueD4,29).toUpperCase();
	    char B2 = str.charAt(str.length()-1);

	    // The check characters are 2 (from characters 0, 1, 3), 7 (from 5, 6, 8), 12 (from 10, 11,
	    // 13) and 17 (from 15, 16, 18).
	    if(B3!=key.charAt(2)){
	    	return false;
	    }
	    if(B6!=key.charAt(7)){
	    	return false;
	    }
	    if(B1!=key.charAt(12)){
	    	return false;
	    }
	    if(B2!=key.charAt(17)){
	    	return false;
	    }
		
		return true;
	}
	
	/**
	 * Returns the whole file as text, read with the platform default charset in 1024-character
	 * chunks, with line breaks kept.
	 */
	private static String readFile(String fileName)throws Exception{
		StringBuffer sb = new StringBuffer(1000);

		BufferedReader br = new BufferedReader(new FileReader(fileName));
		char[] chars = new char[1024];
		int numRead = 0;
		while( (numRead = br.read(chars)) != -1){
			String readData = String.valueOf(chars, 0, numRead);
			sb.append(readData);
			chars = new char[1024];
		}
		br.close();
		return sb.toString();
	}
	
}
