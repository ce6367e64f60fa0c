/*
 * Command-line tool that rewrites a text file in place, replacing the twelve non-ASCII letters
 * listed in convertFrom with the ASCII letters at the same index in convertTo. main reads every
 * line into memory, applies each replacement pair in turn to each line, then truncates the file
 * and writes the buffered lines back. It exits with status 1 on a missing argument or an I/O
 * error.
 */
package com.calnemex.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class Ebcdic277conv {

    public static void main(String[] args) {
        
        // convertFrom and convertTo are parallel arrays, so both must keep the same length and
        // order.
        String[] convertFrom = new String[]{"\u010C","\u010D", "\u010E", "\u010F", "\u0147", "\u0148", "\u0160", "\u0161", "\u0164", "\u0165", "\u017D", "\u017E"};
        String[] convertTo = new String[]{"C","c", "D", "d", "N", "n", "S", "s", "T", "t", "Z", "z"};
        String filePath = "";
        String inputLine = "";
        String outputLine = "";
        ArrayList<String> inputBuffer = new ArrayList<String>();
        int linesWritten = 0; 
        FileReader fr = null;
        BufferedReader br = null;
        FileWriter fw = null;
        BufferedWriter bw = null;

        try {

            // With no arguments, this throws ArrayIndexOutOfBoundsException, which is caught below
            // to print the usage message and exit.
            filePath = args[0];
        }
        catch (Exception e) {

            System.out.println("Input parameter error: provide a full path to file");
            System.exit(1);
        }

        // Read the input file and replace the listed characters with ASCII ones
        
        try {
            
            // FileReader uses the platform default charset, so the listed letters only match if
            // the file is stored in that encoding.
            fr = new FileReader(filePath);
            br = new BufferedReader(fr);
            inputLine = br.readLine();
            
            while (inputLine != null) {
                
                for (int x = 0; x < convertFrom.length; x++) {
                    
                    outputLine = inputLine.replace(convertFrom[x],convertTo[x]);
                    inputLine = outputLine;
                }
                
                // readLine strips line terminators, and the write loop later adds the platform
                // separator via newLine, so the original line endings are not preserved.
                inputBuffer.add(outputLine);
                inputLine = br.readLine();
            }
        }
        catch (IOException e) {
            
            // The file is not rewritten after a failed read.
            e.printStackTrace();
            System.exit(1);
        }
        finally {
            
            try {
             
                br.close();
            }
            catch (IOException e) {
                
                e.printStackTrace();
            }
        }

        // Overwrite the contents of the input file
        
        try {
            
            File f = new File(filePath);
            // Opening the FileWriter truncates the file at once, so from here on the content
            // exists only in inputBuffer.
            fw = new FileWriter(f);
            bw = new BufferedWriter(fw);
            String data;

            if (!f.exists()) {
                f.createNewFile();
            }

            for (Iterator<String> iterator = inputBuffer.iterator(); iterator.hasNext(); ) {
                data = iterator.next();
                bw.write(data);
                bw.newLine();

                linesWritten++;
            }
        }
        catch (IOException e) {
            
            e.printStackTrace();
            System.exit(1);
        }
        finally {
            
            try {
            
                bw.flush();
                bw.close();
            }
            catch (IOException e) {
                
                e.printStackTrace();
            }
        }
        
        // "Success" is printed only when at least one line was written, so an empty input file
        // produces no output.
        if (linesWritten > 0 )
            System.out.println("Success");
    }
}
