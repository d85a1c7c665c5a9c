/*
 * Reads, writes, deletes and copies entries in the Java Preferences tree, under either the user
 * root or the system root. It is driven by command-line flags or by a UTF-16 text file of quoted
 * records. main parses the flags and may stamp an install node. It then builds a JRegEdit, whose
 * constructor runs exactly one operation, or runs every file record through inputFile. Each
 * operation resolves a node path against the chosen root and then acts on that node's key/value
 * pairs or on the node itself.
 */
package com.qualara.tools.jregedit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.GregorianCalendar;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * JRegEdit
 * Allows Editing of the Java Preference System. File input is read as UTF-16
 * text with fields separated by single quotes.
 * 
 */
public class JRegEdit {
    
    /**
     * Dispatches one operation. A file name takes precedence over every other argument. Otherwise
     * -l and -d are mutually exclusive and a key is required. With neither -l nor -d set the call
     * adds, so "-k a/b" alone just creates node a/b.
     */
    public JRegEdit(String key, String name, String value, String inpFile, boolean show, boolean delete, boolean useCU) {

        if(inpFile != null) {
            inputFile(inpFile);
        }
        else {

            if(show && delete) {
                invalidParamer(": -l and -d can not be used together!");
            }
            else if(key == null) {
                invalidParamer(": -k key is missing!");
            }
            else if(!show && !delete) {
                addKey(key, name, value, useCU);
            }
            else if(show) {
                displayKey(key, name, useCU);
            }
            else {
                deleteKey(key, name, useCU);
            }
        }

    }
    
    /**
     * Prints the message and usage text, then ends the process with status 1, so no caller code
     * after this call ever runs.
     */
    private static void invalidParamer(String errString) {
        System.out.println("Invalid paramer" + errString);
        System.out.println();
        System.out.println("Usage:");
        System.out.println("JRegEdit -I key                     - adds a special key to the system preference");
        System.out.println("                                     It can ONLY be used by the installer.\n");
        
        System.out.println("JRegEdit -k key                     - adds a key to preference");
        System.out.println("JRegEdit -k key -n name -v value    - adds a key,name,stringvalue");
        System.out.println("JRegEdit -k key -l                  - lists a key if present");
        System.out.println("JRegEdit -k key -n name -l          - lists a name if present");
        System.out.println("JRegEdit -k key -d                  - deletes a key");
        System.out.println("JRegEdit -k key -n name -d          - deletes a name");
        System.out.println("JRegEdit -f filename                - set preference using file");
        System.out.println();
        System.out.println("Other flags");
        System.out.println("\t\t -C ser root to user preference");
        System.out.println("\t\t -L set root to system preference");

        System.exit(1);
    }



    /**
     * Preferences.node creates any missing nodes along the path, so this creates the node even
     * when nothing is stored in it.
     */
    private void addKey(String item_key, String item_name, String item_value, boolean useCU) {

        Preferences prefs = null;
        if(useCU) {
            prefs = Preferences.userRoot().node(item_key);
        }
        else {
            prefs = Preferences.systemRoot().node(item_key);
        }

          // A pair is written only when both name and value are present; a name without a value
          // leaves the node created but empty.
          if(item_name != null && item_value != null)
              prefs.put(item_name, item_value);

    }


    /**
     * Prints entries as hive/key/name, a tab, then the value, for example "HCU/a/b/x\t1". Errors
     * are printed but do not end the process.
     */
    private void displayKey(String searchKey, String name, boolean useCU) {
        
        Preferences prefs = null;
        
        try {
            String hive = null;
            
            if(useCU) {
                hive = "HCU/";
                // nodeExists is checked first because node() would otherwise create the node just
                // by listing it.
                if(Preferences.userRoot().nodeExists(searchKey)) {
                    prefs = Preferences.userRoot().node(searchKey);
                }
            }
            else {
                hive = "HLM/";
                if(Preferences.systemRoot().nodeExists(searchKey)) {
                    prefs = Preferences.systemRoot().node(searchKey);
                }
            }

            // A missing node, or a missing name under an existing node, produces no output at all.
            if(prefs == null) return; //node not present
            
            if(name == null) {
                
                String[] keys = prefs.keys();
                
                for(String key : keys) {
                    System.out.println(hive+searchKey+"/"+key+"\t"+prefs.get(key, ""));
                }
            }
            else {
                
                String value = prefs.get(name, null);
                if(value != null) {
                    System.out.println(hive+searchKey+"/"+name+"\t"+value);
                }
                
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a name the whole node is removed; with a name only that entry is. A missing node is
     * silently ignored, but a backing-store failure ends the process with status 1.
     */
    private void deleteKey(String item_key, String item_name, boolean useCU) {

        Preferences prefs = null;
        
        try {
            if(useCU) {
                if(Preferences.userRoot().nodeExists(item_key)) {
                    prefs = Preferences.userRoot().node(item_key);
                }
            }
            else {
                if(Preferences.systemRoot().nodeExists(item_key)) {
                    prefs = Preferences.systemRoot().node(item_key);
                }
            }

            if(prefs == null) return; //node not present
            
            if(item_name == null) {
                // removeNode also removes every descendant node of this node.
                prefs.removeNode();
            }
            else {
                prefs.remove(item_name);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

    }
    
    
    /**
     * Both paths are created if absent, so copying from a nonexistent source yields an empty
     * destination node.
     */
    private void copyNode(String srcKey, String destKey, boolean useCU) {
        
        Preferences srcPrefs = null;
        Preferences destPrefs = null;

        if(useCU) {
            srcPrefs = Preferences.userRoot().node(srcKey);
            destPrefs = Preferences.userRoot().node(destKey);
        }
        else {
            srcPrefs = Preferences.systemRoot().node(srcKey);
            destPrefs = Preferences.systemRoot().node(destKey);
        }
        
        copyPreferences(srcPrefs, destPrefs);
    }

    /**
     * Copies the source preferences nodes to the destination   (nodes and subnodes).
     * 
     */
    private void copyPreferences(Preferences src, Preferences dest) {
        
        // Works depth-first. Each source key overwrites the same key in the destination, keys that
        // exist only in the destination are kept, and each child is copied into a same-named child
        // created under the destination.
        try {
            String[] keys = src.keys();

            for(String key : keys) {
                dest.put(key, src.get(key,null));
            }
            
            String[] childrenNames = src.childrenNames();
            for(String name: childrenNames) {
                copyPreferences(src.node(name), dest.node(name));
            }

        }
        catch(BackingStoreException e) {
            e.printStackTrace();
        }
    }
    

    /**
     * File input parser
     * 
     */
    private void inputFile(String in_file) {
        
        // A nonexistent file is skipped without any message.
        if(new File(in_file).exists()) {
            
            try {
                File fileInput = new File(in_file);
                FileInputStream fisInput = new FileInputStream(fileInput);
                // The Java UTF-16 decoder uses a leading byte-order mark to choose the byte order.
                InputStreamReader isrInput = new InputStreamReader(fisInput, "UTF-16");
                BufferedReader bfrInput = new BufferedReader(isrInput);
                String readstr;
    
                String reg_name, reg_key, reg_value;
                reg_name = reg_key = reg_value = "";
                boolean del, add, copyNode;
                del = add = copyNode = false;
                boolean reg_User = false;
                
                while ((readstr = bfrInput.readLine()) != null) {
                    // fields between single quotes: operation, hive, key, then optional name and value
                    String[] items = readstr.split("'");
                    
                    // Splitting on the quote puts quoted fields at odd indexes. For example
                    // 'r','HCU','a/b','x','1' gives 10 pieces, with r at 1, HCU at 3, a/b at 5, x
                    // at 7 and 1 at 9. Lines with fewer than 6 pieces are skipped.
                    if(items.length >= 6) {

                        // Operation codes: ur deletes, r adds and c copies. Any other code matches
                        // none of the branches below, so the line does nothing.
                        if("ur".equals(items[1])) {
                            del = true;
                        }
                        if("r".equals(items[1])) {
                            add = true;
                        }
                        if("c".equals(items[1])) {
                            copyNode = true;
                        }

                        // Only the exact hive text HCU selects the user root; any other value
                        // selects the system root.
                        reg_User = ("HCU".equals(items[3]));
                        reg_key = items[5];
                        
                        // Six or seven pieces mean key only, eight or nine add a name, and ten
                        // or more add a name and a value.
                        if(items.length >= 10) {
                            // For a copy record, the name field at index 7 is used as the
                            // destination node path.
                            reg_name = items[7];
                            reg_value = items[9];
                        }
                        else if(items.length >= 8) {
                            reg_name = items[7];
                            reg_value = null;
                        }
                        else {
                            reg_name = null;
                        }

                        // The flags are tested in a fixed order, and only one of them can be true
                        // for a given line.
                        if(del) {
                            deleteKey(reg_key, reg_name, reg_User);
                        }
                        else if(add) {
                            addKey(reg_key, reg_name, reg_value, reg_User);
                        }
                        else if(copyNode) {
                            copyNode(reg_key, reg_name, reg_User);
                        }

                        //reset values
                        del = add = copyNode = false;
                        
                    } //end if length


            }
            
            bfrInput.close();
            
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
            }
    
        }
        
    }



 ///////////////////////////////////////////////////////////////////////////
 ///////////////////////////////////////////////////////////////////////////
 ///////////////////////////////////////////////////////////////////////////
 // main
 ///////////////////////////////////////////////////////////////////////////
 ///////////////////////////////////////////////////////////////////////////
 ///////////////////////////////////////////////////////////////////////////
    
    public static void main(String[] args) {

        String item_key, item_name, item_value, in_file, installKey;
        item_key = item_name = item_value = in_file = installKey = null;
        boolean show, delete, useCU;
        show = delete = false;
        // The user root is the default; only -L switches to the system root.
        useCU = true;
        int wordCount = 0;

        //CmdLine
        for(int j=0; j < args.length; j++) {

            // Every option that takes a value rejects a missing value or one starting with a dash
            // by printing usage and exiting. Unrecognised arguments are skipped.
            if(args[j].equals("-I")) {
                if((j+1 >= args.length) || args[j+1].startsWith("-")) {
                    invalidParamer(".");
                }else {
                    installKey = args[j+1];
                }
            }
            else if(args[j].equals("-k")) {
                if( (j+1 >= args.length) || args[j+1].startsWith("-")) {
                    invalidParamer(".");
                }else {
                    item_key = args[j+1];
                    // wordCount counts each recognised option except -I. For example "-k a/b -n x
                    // -l" gives 3, while "-I a/b" alone gives 0.
                    wordCount++;
                }
            }
            else if(args[j].equals("-n")) {
                if( (j+1 >= args.length) || args[j+1].startsWith("-")) {
                    invalidParamer(".");
                }else {
                    item_name = args[j+1];
                    wordCount++;
                }
            }
            else if(args[j].equals("-v")) {
                if( (j+1 >= args.length) || args[j+1].startsWith("-")) {
                    invalidParamer(".");
                }else {
                    item_value = args[j+1];
                    wordCount++;
                }
            }
            else if(args[j].equals("-l")) {
                show = true;
                wordCount++;
            }
            else if(args[j].equals("-d")) {
                delete = true;
                wordCount++;
            }
            else if(args[j].equals("-f")) {
                if( (j+1 >= args.length) || args[j+1].startsWith("-")) {
                    invalidParamer(".");
                }else {
                    in_file = args[j+1];
                    wordCount++;
                }
            }
            else if(args[j].equals("-L")) {
                useCU = false;
                wordCount++;
            }
        }

        //empty
        if(args.length==0) {invalidParamer(".");}


        //add special key if so
        if(installKey != null) {
            // The install node is always written under the system root, whatever -L says.
            // InstallDateTime holds the current time as epoch milliseconds in decimal text.
            Preferences prefsRoot = Preferences.systemRoot();
            Preferences prefs = prefsRoot.node(installKey);
            prefs.put("InstallDateTime", Long.toString(new GregorianCalendar().getTimeInMillis()) );
        }


        //run if valid
        if(wordCount >= 1) {
            // Runs only when at least one option other than -I was given, so -I on its own stamps
            // the node and then stops.
            new JRegEdit(item_key, item_name, item_value, in_file, show, delete, useCU);
        }
    }


}
