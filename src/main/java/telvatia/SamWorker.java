/*
 * Runs an external Python script on a SAM file, streams its output into a text area and switches a
 * workflow image by keyword. Then, unless a mapping_table.stats file already sits beside the SAM
 * file, it turns the resulting .sorted.bam.pileup file into per-position output. The pileup is
 * read through a three-line window (line1, line2, line3). parsePile tallies a line's read-base
 * symbols into countdict, whose index 0 holds line1's counts and index 1 holds line2's, so each
 * row written for line1 can take its arrest rate from line2's read starts. For each reference the
 * worker writes profile lines, positional-table files split into blocks of 1000 rows with
 * placeholder rows for gaps, a line in the position hash file and a summary line in the stats
 * file, updating the progress bar and elapsed-time label as blocks change; done() ends the process
 * and logs failures.
 */
package telvatia;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class SamWorker extends SwingWorker<String,Void>  {

    /**
     * First word of the os.name property. Only the value "Windows" is tested, to choose a
     * backslash instead of a slash when paths are built from currentsamfile.
     */
    String operatingsystem;
    JLabel timelabel;
    /**
     * Moment the profiling began; updateTimeInfo measures the elapsed time from it.
     */
    Date start;
    /**
     * Receives one summary line per reference. It is written here but never closed, so the caller
     * keeps ownership and must flush and close it.
     */
    BufferedWriter statsfile;
    /**
     * Gets one line per reference: the reference name, the sample folder name and the number used
     * in that reference's positional table file names. Like statsfile, it is not closed here.
     */
    BufferedWriter posfilehashfile;
    String samfile;
    JTextArea textarea;
    JProgressBar progressbar;
    JLabel label;
    String pythonpath;
    String currentpath;
    String samtoolspy;
    String currentsamfile;
    String fastafile;
    String samtoolspath;
    
    /**
     * The Python process started in doInBackground. It stays null if exec fails, which done()
     * checks before destroying it.
     */
    Process samtoolsprocess;
    Process profileprocess;
    /**
     * A two-slot window of symbol counts. Between parsePile calls it holds one map; parsePile
     * appends a second and fills it, and the caller removes index 0 before the next call. After
     * each remove-then-parse step, index 0 holds line1's counts and index 1 holds line2's.
     */
    ArrayList<HashMap<Character, Integer>> countdict = new ArrayList<HashMap<Character, Integer>>();
    
    /**
     * Unit sizes that updateTimeInfo uses to split a millisecond difference into hours, minutes
     * and seconds.
     */
    int secondInMillis = 1000;
    int minuteInMillis = secondInMillis * 60;
    int hourInMillis = minuteInMillis * 60;
    
    /**
     * Stores the collaborators; samfile and currentsamfile both receive the same path. It seeds
     * countdict with one all-zero map holding the same 21 keys that parsePile uses. That way the
     * first parsePile call puts its counts at index 1, and doInBackground removes this seed right
     * after that call.
     */
    public SamWorker (JLabel atimelabel, Date astart, BufferedWriter aposfilehashfile, BufferedWriter astatsfile, String apythonpath, String acurrentpath, String asamtoolspy, String acurrentsamfile, String afastafile, String asamtoolspath, JTextArea atextarea, JProgressBar aprogressbar, JLabel alabel) {
    // Splits the os.name property on spaces and keeps the first part.
    operatingsystem = System.getProperty("os.name").split(" ")[0];
    timelabel = atimelabel;
    start = astart;
    posfilehashfile = aposfilehashfile;
    statsfile = astatsfile;
    samfile = acurrentsamfile;
    textarea = atextarea;
    progressbar = aprogressbar;
    label = alabel;
    pythonpath = apythonpath;
    currentpath = acurrentpath;
    samtoolspy = asamtoolspy;
    currentsamfile = acurrentsamfile;
    fastafile = afastafile;
    samtoolspath = asamtoolspath;
    HashMap<Character, Integer> innercountdict = new HashMap<Character, Integer>();
    innercountdict.put('.', 0);
    innercountdict.put(',', 0);
    innercountdict.put('A', 0);
    innercountdict.put('a', 0);
    innercountdict.put('G', 0);
    innercountdict.put('g', 0);
    innercountdict.put('T', 0);
    innercountdict.put('t', 0);
    innercountdict.put('C', 0);
    innercountdict.put('c', 0);
    innercountdict.put('N', 0);
    innercountdict.put('n', 0);
    innercountdict.put('X', 0);
    innercountdict.put('x', 0);
    innercountdict.put('_', 0);
    innercountdict.put('P', 0);
    innercountdict.put('p', 0);
    innercountdict.put('^', 0);
    innercountdict.put('*', 0);
    innercountdict.put('K', 0);
    innercountdict.put('S', 0);
    countdict.add(innercountdict);
    
    }
    
    /**
     * Returns the text after the last separator, using '/' when the string contains one and a
     * backslash otherwise. A string with neither gives "" rather than itself. Because String.split
     * drops trailing empty strings, "a/b/" yields "b". doInBackground uses it to turn the profile
     * file's parent path into the sample name.
     */
    public String givePathEnd (String s){
		if (s.contains("/")) {String[] splitlist = s.split("/");
		return splitlist[splitlist.length-1];}
		else if (s.contains("\\")) {
			// The regex "\\\\" matches a single backslash; a lone backslash would be an incomplete
			// regex.
			String[] splitlist = s.split("\\\\");
			return splitlist[splitlist.length-1];
		}
		else return "";
		
    }
    
        /**
         * Walks back from the end. For each of n steps it scans left to the nearest '/' or
         * backslash and steps over it, then cuts the string there. Example: "/data/run/x.sam" with
         * n 1 stops at the '/' at index 9, i becomes 8, and the result is "/data/run". A trailing
         * separator counts as one element, so "a/b/" gives "a/b". With no separator the scan
         * reaches index 0, i ends at -1 and the result is "". Index 0 itself is never tested as a
         * separator.
         */
        public String removeLastNPathElements (String path, int n) {
		
		int i = path.length() - 1;
		int encounters = 0;
		while ((i > 0) && (encounters < n)) {
			while ((i > 0) && ((path.charAt(i) != '/') && (path.charAt(i) != '\\'))) {
				i -= 1;
			}
			encounters += 1;
			i -= 1;
		}
		// i+1 is the length of the kept prefix, so the separator found last is dropped along with
		// everything after it.
		return path.substring(0, i+1);
	}
        
    /**
     * Appends a fresh all-zero map, but tallies into countdict.get(1), not into the new map by
     * reference. The two are the same map only when countdict held exactly one map before the
     * call, which the caller keeps true by removing index 0 before every call. Read ends ('$') are
     * skipped without counting and indels are skipped whole; every other character adds one to its
     * own key. Finally, the key of refbase is overwritten with the match count.
     */
    public void parsePile (String pile, Character refbase) {
		HashMap<Character, Integer> innercountdict = new HashMap<Character, Integer>();
    	// The same 21 symbols as the constructor's seed map, so every row read later finds all the
    	// keys it asks for.
    	String s = ".,AaGgTtCcNnXx_Pp^*KS";
		
    	for (char c : s.toCharArray()) {
    		innercountdict.put(c, 0);
    	}
    	
		countdict.add(innercountdict);
		// j ends on the index of the last digit of an indel length.
		int i = 0;
		int j = 0;
		String number = "";
		int length = pile.length();
		
		
		while (i < length) {
			number = "";
			if (pile.charAt(i) == '^') {
				// read start marker is followed by a mapping quality character
				countdict.get(1).put(pile.charAt(i), countdict.get(1).get(pile.charAt(i)) + 1);
				// Steps over the '^' and the character after it, so that character, which may be
				// '$', '+' or a letter, is never taken for a base. The read's first base is then
				// counted on the next pass.
				i += 2;
			}
			else if (pile.charAt(i) == '+' || pile.charAt(i) == '-') {
				// indel: skip the sign, its length digits and the inserted/deleted bases
				number += pile.charAt(i+1);
				// Adds further characters while the next one is a digit and still inside the
				// string. With "+12ACGTACGTACGT", number becomes "12" and j stops on the '2'.
				for (j = i+1; (j+1 < length) && (pile.charAt(j+1) >= '0') && (pile.charAt(j+1) <= '9'); j++) {
					number += pile.charAt(j+1);
				}
				// Moves past the sign (1), the digits and the bases they announce. With "+2AG." at
				// i, number is "2", i grows by 1+2+1 = 4 and lands on the '.'.
				i += number.length() + Integer.parseInt(number) + 1;
			}
			else if (pile.charAt(i) == '$') {
				i += 1;
				continue;
			}
			else {
				countdict.get(1).put(pile.charAt(i), countdict.get(1).get(pile.charAt(i)) + 1);
				i += 1;
			}
			
		}
		// Replaces the reference base's count with the number of matches. For example, pile
		// ".,A^]." with refbase 'G' gives '.' 2, ',' 1, 'A' 1, '^' 1, and then G is set to 3. A
		// lowercase or unlisted refbase is added as a new key. As a result, the uppercase column
		// of the reference base in the profile and tables shows its matches.
		countdict.get(1).put(refbase, (countdict.get(1).get('.') + countdict.get(1).get(',')));
	}
    
    public int sum (int a, int b) {
		return a+b;
	}
    
        /**
         * Both epoch times are cast to int before subtracting. The truncation cancels in the
         * difference, so diff is right while the elapsed time stays under 2^31 ms, about 24.8
         * days. Hours, minutes and seconds are then taken off with division and remainder:
         * 3,723,000 ms gives 1 h, 2 m, 3 s. doInBackground calls it each time a block file
         * changes.
         */
        public void updateTimeInfo () {
		int diff;
		int elapsedHours;
		int elapsedMinutes;
		int elapsedSeconds;
		// Only the millisecond value of the current time is used.
		Date currenttime = new Timestamp(Calendar.getInstance().getTime().getTime());
		int l1 = (int) start.getTime();
		int l2 = (int) currenttime.getTime();
		diff = l2 - l1;
		elapsedHours = diff / hourInMillis;
		diff = diff % hourInMillis;
		elapsedMinutes = diff / minuteInMillis;
		diff = diff % minuteInMillis;
		elapsedSeconds = diff / secondInMillis;
		timelabel.setText("Elapsed for profiling: " + elapsedHours + " h, " + elapsedMinutes + " m, " + elapsedSeconds + " s");
		timelabel.repaint();
	}
    
    /**
     * Runs on the worker thread in two phases. Phase one starts the script with "-u", Python's
     * unbuffered mode, so lines reach the reader as they are printed. It echoes each stdout line
     * to the text area and swaps the workflow image on keywords. Phase two runs only when
     * mapping_table.stats is absent beside the SAM file: it reads the pileup and writes the
     * tables. Both paths return "", and exceptions reach done() through get().
     */
    @Override
	protected String doInBackground() throws CloneNotSupportedException, InterruptedException, IOException, URISyntaxException {
    
    	System.out.println(pythonpath + " -u " + samtoolspy + " " + currentsamfile + " " + fastafile + " " + samtoolspath);
    	// Runtime.exec(String) splits the command on whitespace into program and arguments. The
    	// script receives the SAM path, the FASTA path and the samtools path, in that order.
    	samtoolsprocess = Runtime.getRuntime().exec(pythonpath + " -u " + samtoolspy + " " + currentsamfile + " " + fastafile + " " + samtoolspath);
    	BufferedInputStream in = new BufferedInputStream(samtoolsprocess.getInputStream());
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader br = new BufferedReader(isr);
		
		String line = null;
		String folder;
		String mappingstatspath;
					
		// Blocks until the script writes a line and ends when the process closes its stdout. The
		// keyword tests run in order, so a line containing both "SAM" and "pileup" shows wf1.
		while ((line = br.readLine()) != null) { 
                    if (line.contains("SAM")) {
                            label.setIcon(new ImageIcon(getClass().getResource("/telvatia/images/wf1.png"))); 
                    }
                    else if (line.contains("Sorting")) {
                            label.setIcon(new ImageIcon(getClass().getResource("/telvatia/images/wf2.png"))); 
                    }
                    else if (line.contains("Indexing")) {
                            label.setIcon(new ImageIcon(getClass().getResource("/telvatia/images/wf3.png"))); 
                    }
                    else if (line.contains("pileup")) {
                            label.setIcon(new ImageIcon(getClass().getResource("/telvatia/images/wf4.png"))); 
                    }

                    textarea.append(line + "\n");
                    // Moving the caret to the end of the document keeps the newest line in view.
                    textarea.setCaretPosition(textarea.getDocument().getLength());
                    textarea.revalidate();
                    textarea.repaint();
		}	
                
                System.out.println("da");
		// Waits for the script to exit before looking for the files it produces.
		samtoolsprocess.waitFor();
		// The stats file sits in the SAM file's directory. Its presence marks an earlier finished
		// run and skips phase two.
		if (operatingsystem.equals("Windows")) mappingstatspath = removeLastNPathElements(currentsamfile, 1) + "\\" + "mapping_table.stats";
		else mappingstatspath = removeLastNPathElements(currentsamfile, 1) + "/" + "mapping_table.stats";
                
                if (!new File(mappingstatspath).exists()) {
                    // Thread.sleep throws InterruptedException when the worker thread is
                    // interrupted, as SwingWorker.cancel(true) does. This sleep and the later 1 ms
                    // sleeps are therefore points where a cancel ends the run.
                    Thread.sleep(1);
                    label.setIcon(new ImageIcon(getClass().getResource("/telvatia/images/wf5.png"))); 
                    textarea.append("### Generating profiles, positional tables and statistics...\n");
                    textarea.setCaretPosition(textarea.getDocument().getLength());
                    textarea.revalidate();
                    textarea.repaint();

                    {

                            // positional_tables sits beside the SAM file. mkdir creates only this
                            // last folder level.
                            if (operatingsystem.equals("Windows")) folder = removeLastNPathElements(currentsamfile, 1) + "\\positional_tables";
                            else folder = removeLastNPathElements(currentsamfile, 1) + "/positional_tables";

                            if (!new File(folder).exists()) {
                                    System.out.println("does not exist");
                                    new File(folder).mkdir();
                            }

                    {
                            BufferedWriter postablewriter;
                            // First block of reference 1. Table files are named
                            // refnumber_block.txt, and both counters start at 1.
                            File file1 = new File(folder + "/1_1.txt");
                            FileOutputStream os = new FileOutputStream(file1);
                            OutputStreamWriter osw = new OutputStreamWriter(os);
                            postablewriter = new BufferedWriter(osw);
                            // Every block file starts with this header. writelinecounter counts
                            // only the rows after it.
                            postablewriter.write("position\trefbase\tcoverage\tmm_ratio\ta_mism\tg_mism\tt_mism\tc_mism\tarrest_rate\n");

                            BufferedWriter profilewriter;
                            // The profile file is a single file for the whole pileup. It stays
                            // open across references and keeps upper- and lowercase counts apart.
                            File file2 = new File(currentsamfile + ".sorted.bam.pileup.profile");
                            FileOutputStream os2 = new FileOutputStream(file2);
                            OutputStreamWriter osw2 = new OutputStreamWriter(os2);
                            profilewriter = new BufferedWriter(osw2);
                            profilewriter.write("position\trefbase\tcoverage\tmm_ratio\ta_mism\tg_mism\tt_mism\tc_mism\tarrest_rate\n");

                            // Pileup lines carry tab-separated columns: reference name, position,
                            // reference base, coverage and read bases. The code reads indexes 0 to
                            // 4.
                            FileInputStream fstream = new FileInputStream(currentsamfile + ".sorted.bam.pileup");
                            DataInputStream in2 = new DataInputStream(fstream);
                            BufferedReader br2 = new BufferedReader(new InputStreamReader(in2));

                            // line1 is the position being written, line2 supplies the read starts
                            // used as line1's arrest rate, and line3 tells whether more input
                            // follows. line1 and line2 are split without a null check, so the
                            // pileup must hold at least two lines.
                            String line1 = br2.readLine();
                            System.out.println(line1);
                            System.out.println(currentsamfile + ".sorted.bam.pileup");
                            String line2;
                            String line3;

                            // writelinecounter counts rows in the open block file and is reset on
                            // every new block. readlinecounter counts lines read after line1 and
                            // drives the progress value.
                            int writelinecounter = 0;
                            double readlinecounter = 0;
                            // reflength counts rows written for the current reference,
                            // placeholders included. sequence keeps that reference's first 100
                            // bases, with X at placeholder positions.
                            int reflength = 0;
                            String sequence = "";
                            int maxcov = 0;
                            // Per-reference tallies. They are reset when a new reference starts
                            // and are written to statsfile when it ends.
                            int higharrests = 0;
                            int snps = 0;
                            int heterosnps = 0;
                            int hits = 0;
                            int pos = 0;
                            int nextpos = 0;
                            // The sample name is the name of the folder that holds the SAM file,
                            // taken from the profile file's parent path.
                            String sample = givePathEnd(file2.getParent());

                            line2 = br2.readLine();
                            readlinecounter += 1;
                            line3 = br2.readLine();
                            readlinecounter += 1;

                            int refnumber = 1;
                            int block = 1;
                            int totallines1;
                            // Counts the pileup's lines by skipping to the end. The total is the
                            // denominator of the progress percentage: 250 lines read of 1000 gives
                            // 25.
                            LineNumberReader lnr1 = new LineNumberReader(new FileReader(new File(currentsamfile + ".sorted.bam.pileup")));
                            lnr1.skip(Long.MAX_VALUE);
                            totallines1 = lnr1.getLineNumber();
                            lnr1.close();
                            progressbar.setIndeterminate(false);
                            progressbar.setValue(0);
                            progressbar.repaint();
                            double cov = 0;
                            double tpcov = 0;
                            double relmism = 0;
                            double misms = 0;
                            double arrest = 0;

                            String[] splitlist1 = line1.split("\t");
                            parsePile(splitlist1[4], splitlist1[2].charAt(0));
                            // Drops the constructor's seed map, so line1's counts move to index 0
                            // and the next parsePile fills index 1 for line2.
                            countdict.remove(0);
                            String[] splitlist2 = line2.split("\t");
                            parsePile(splitlist2[4], splitlist2[2].charAt(0));


                            // Reference 1 is registered here, before its rows. Later references
                            // are registered when the window reaches them.
                            posfilehashfile.write(splitlist1[0] + "\t" + sample + "\t" + refnumber + "\n");


                            // Placeholder rows for positions before the first covered one. If the
                            // first pileup position is 4, rows 1, 2 and 3 are written with base X
                            // and zero values, so each table starts at position 1.
                            for (pos = 1, nextpos = Integer.parseInt(splitlist1[1]); pos < nextpos; pos++) {

                                    // Block change: after 1000 rows the file is closed and
                                    // refnumber_(block+1).txt is opened with a fresh header, and
                                    // progress and elapsed time are refreshed. The same step
                                    // precedes the other row writes in the loop.
                                    if (writelinecounter == 1000) {
                                            postablewriter.close();
                                            progressbar.setValue((int) (100 * readlinecounter / totallines1));
                                            progressbar.repaint();
                                            updateTimeInfo();
                                            block += 1;
                                            file1 = new File(folder + "/" + refnumber + "_" + block + ".txt");
                                            os = new FileOutputStream(file1);
                                            osw = new OutputStreamWriter(os);
                                            postablewriter = new BufferedWriter(osw);
                                            Thread.sleep(1);

                                            writelinecounter = 0;
                                            postablewriter.write("position\trefbase\tcoverage\tmm_ratio\ta_mism\tg_mism\tt_mism\tc_mism\tarrest_rate\n");
                                    }

                                    postablewriter.write(pos + "\tX\t0\t0.0\t0\t0\t0\t0\t0.0\n");
                                    if (reflength < 100) sequence += "X";
                                    writelinecounter += 1;
                                    reflength += 1;
                            }

                            // Each pass handles a reference change, writes a run of consecutive
                            // positions, then writes a row followed by placeholders for a gap. It
                            // ends by either closing the current reference or writing one more row
                            // and moving on.
                            while (line3 != null) {

                                    // Reached when line1 and line2 name different references. The
                                    // counters are reset, the new reference is numbered and
                                    // registered, and its table restarts at block 1.
                                    if (!splitlist2[0].equals(splitlist1[0])) {
                                            block = 1;
                                            refnumber += 1;

                                            posfilehashfile.write(splitlist2[0] + "\t" + sample + "\t" + refnumber + "\n");

                                            // Block number 1 is written literally because block
                                            // was just reset to 1.
                                            file1 = new File(folder + "/" + refnumber + "_" + "1" + ".txt");
                                            os = new FileOutputStream(file1);
                                            osw = new OutputStreamWriter(os);
                                            postablewriter = new BufferedWriter(osw);
                                            postablewriter.write("position\trefbase\tcoverage\tmm_ratio\ta_mism\tg_mism\tt_mism\tc_mism\tarrest_rate\n");
                                            writelinecounter = 0;
                                            reflength = 0;
                                            maxcov = 0;
                                            higharrests = 0;
                                            snps = 0;
                                            heterosnps = 0;
                                            hits = 0;
                                            sequence = "";

                                            // Moves the window so line1 becomes the first line of
                                            // the new reference. The old line1 counts are removed
                                            // next, and line2's counts are parsed into index 1.
                                            line1 = line2;
                                            splitlist1 = splitlist2;
                                            line2 = line3;
                                            splitlist2 = line2.split("\t");
                                            line3 = br2.readLine();

                                            countdict.remove(0);
                                            parsePile(splitlist2[4], splitlist2[2].charAt(0));
                                            readlinecounter += 1;


                                            // Leading placeholders for the new reference, built
                                            // the same way as for the first one.
                                            for (pos = 1, nextpos = Integer.parseInt(splitlist1[1]); pos < nextpos; pos++) {

                                                    if (writelinecounter == 1000) {
                                                            postablewriter.close();
                                                            updateTimeInfo();
                                                            progressbar.setValue((int) (100 * readlinecounter / totallines1));
                                                            progressbar.repaint();
                                                            block += 1;
                                                            file1 = new File(folder + "/" + refnumber + "_" + block + ".txt");
                                                            os = new FileOutputStream(file1);
                                                            osw = new OutputStreamWriter(os);
                                                            postablewriter = new BufferedWriter(osw);
                                                            Thread.sleep(1);

                                                            writelinecounter = 0;
                                                            postablewriter.write("position\trefbase\tcoverage\tmm_ratio\ta_mism\tg_mism\tt_mism\tc_mism\tarrest_rate\n");
                                                    }

                                                    postablewriter.write(pos + "\tX\t0\t0.0\t0\t0\t0\t0\t0.0\n");
                                                    if (reflength < 100) sequence += "X";
                                                    writelinecounter += 1;
                                                    reflength += 1;
                                            }

                                    }

                                    // A run of consecutive positions on one reference: line2's
                                    // position is exactly line1's plus one, and a third line
                                    // exists.
                                    while ((line3 != null) && (splitlist1[0].equals(splitlist2[0])) && (Integer.parseInt(splitlist1[1]) == Integer.parseInt(splitlist2[1])-1)) {

                                            if (writelinecounter == 1000) {
                                                    postablewriter.close();
                                                    updateTimeInfo();
                                                    progressbar.setValue((int) (100 * readlinecounter / totallines1));
                                                    progressbar.repaint();
                                                    block += 1;
                                                    file1 = new File(folder + "/" + refnumber + "_" + block + ".txt");
                                                    os = new FileOutputStream(file1);
                                                    osw = new OutputStreamWriter(os);
                                                    postablewriter = new BufferedWriter(osw);
                                                    Thread.sleep(1);

                                                    writelinecounter = 0;
                                                    postablewriter.write("position\trefbase\tcoverage\tmm_ratio\ta_mism\tg_mism\tt_mism\tc_mism\tarrest_rate\n");
                                            }

                                            cov = Double.parseDouble(splitlist1[3]);
                                            tpcov = Double.parseDouble(splitlist2[3]);
                                            // Mismatches are coverage minus matches ('.' and ',').
                                            // Coverage 50 with 30 '.' and 15 ',' gives 5
                                            // mismatches and relmism 0.1. Coverage 0 yields NaN or
                                            // Infinity through double division rather than an
                                            // exception.
                                            misms = cov - countdict.get(0).get('.') - countdict.get(0).get(',');
                                            relmism = misms/cov;
                                            // Arrest rate: the read starts counted at the next
                                            // position (line2's '^') divided by that position's
                                            // coverage. Four starts at coverage 40 give 0.1.
                                            arrest = countdict.get(1).get('^')/tpcov;

                                            // Profile row: reference, position, base, coverage and
                                            // relmism, then A G T C N and a g t c n counts
                                            // separately, then the arrest rate.
                                            profilewriter.write(splitlist1[0] + "\t" + splitlist1[1] + "\t" + splitlist1[2] + "\t" + splitlist1[3] 
                                                + "\t" + relmism 
                                                + "\t" + countdict.get(0).get('A') + "\t" + countdict.get(0).get('G') + "\t" + countdict.get(0).get('T') + "\t" + countdict.get(0).get('C') + "\t" + countdict.get(0).get('N') + "\t" + countdict.get(0).get('a') + "\t"
                                                + countdict.get(0).get('g') + "\t" + countdict.get(0).get('t') + "\t" + countdict.get(0).get('c') + "\t" + countdict.get(0).get('n') + "\t"
                                                + arrest + "\n");

                                            // The table row leaves out the reference name and the
                                            // N counts, and adds the two cases of each base
                                            // together through sum.
                                            postablewriter.write(splitlist1[1] + "\t" + splitlist1[2] + "\t" + splitlist1[3] 
                                                                + "\t" + relmism 
                                                                + "\t" + sum(countdict.get(0).get('A'),countdict.get(0).get('a')) + "\t" + sum(countdict.get(0).get('G'),countdict.get(0).get('g')) + "\t" + sum(countdict.get(0).get('T'),countdict.get(0).get('t')) + "\t" + sum(countdict.get(0).get('C'),countdict.get(0).get('c')) + "\t"
                                                                + arrest +"\n");

                                            // Only the first 100 positions of a reference go into
                                            // sequence.
                                            if (reflength < 100) sequence += splitlist1[2];
                                            writelinecounter += 1;
                                            reflength += 1;
                                            maxcov = Math.max(maxcov, (int) cov);
                                            // Equals starts²/(100·coverage) ≥ 0.05. Four starts at
                                            // coverage 40 give 0.04·0.1 = 0.004, so the position
                                            // is not counted. Twenty starts at coverage 40 give
                                            // 0.2·0.5 = 0.1, so it is counted.
                                            if ((countdict.get(1).get('^')/100.0)*arrest >= 0.05) higharrests += 1;
                                            // Equals mismatches²/(100·coverage) ≥ 0.05. Five
                                            // mismatches of 50 give 0.005, not counted. Twenty of
                                            // 50 give 0.2·0.4 = 0.08, counted.
                                            if ((misms/100)*relmism >= 0.05) snps += 1;
                                            // Requires coverage of at least 20, and the mismatches
                                            // left after the largest combined base count must
                                            // exceed a tenth of coverage. The reference base's
                                            // uppercase key holds its matches, so it takes part in
                                            // the max. Example: refbase G, coverage 50, 10
                                            // matches, 20 A, 20 T gives 40 mismatches, max 20 and
                                            // (40−20)/50 = 0.4, so it is counted.
                                            if ((cov >= 20.0) && ((misms - Collections.max(Arrays.asList(countdict.get(0).get('A')+countdict.get(0).get('a'), countdict.get(0).get('G')+countdict.get(0).get('g'), countdict.get(0).get('T')+countdict.get(0).get('t'),countdict.get(0).get('C')+countdict.get(0).get('c'))))/cov > 0.1)) heterosnps += 1; 
                                            // arrest·tpcov gives back line2's start count. hits is
                                            // an int, so the compound assignment truncates the
                                            // double sum.
                                            hits += (arrest)*tpcov;

                                            line1 = line2;
                                            splitlist1 = splitlist2;
                                            line2 = line3;
                                            // line2 now holds the old line3, which the loop
                                            // condition proved non-null, so splitting it is safe.
                                            splitlist2 = line2.split("\t");

                                            countdict.remove(0);
                                            // Parses the new line2 into index 1, after the old
                                            // line1's map was dropped from index 0.
                                            parsePile(splitlist2[4], splitlist2[2].charAt(0));

                                            line3 = br2.readLine();
                                            // One more line read toward the progress value.
                                            readlinecounter += 1;

                                    }

                                    
                                    // Positions of line1 and line2 once the consecutive run has
                                    // ended.
                                    pos = Integer.parseInt(splitlist1[1]);
                                    nextpos = Integer.parseInt(splitlist2[1]);

                                    // A gap on the same reference: line1 is written with real
                                    // values, then placeholder rows cover the positions in
                                    // between. A gap before the file's last line is left to the
                                    // final two rows below, as no line3 exists to move on to.
                                    if ((line3 != null) && (splitlist1[0].equals(splitlist2[0])) && (pos+1 < nextpos)) {
                                            if (writelinecounter == 1000) {
                                                    postablewriter.close();
                                                    updateTimeInfo();
                                                    progressbar.setValue((int) (100 * readlinecounter / totallines1));
                                                    progressbar.repaint();
                                                    block += 1;
                                                    file1 = new File(folder + "/" + refnumber + "_" + block + ".txt");
                                                    os = new FileOutputStream(file1);
                                                    osw = new OutputStreamWriter(os);
                                                    postablewriter = new BufferedWriter(osw);
                                                    Thread.sleep(1);

                                                    writelinecounter = 0;
                                                    postablewriter.write("position\trefbase\tcoverage\tmm_ratio\ta_mism\tg_mism\tt_mism\tc_mism\tarrest_rate\n");
                                            }
                                            
                                            // Same row values as in the consecutive case. The
                                            // arrest rate still comes from line2, even though
                                            // line2 lies more than one position ahead.
                                            cov = Double.parseDouble(splitlist1[3]);
                                            tpcov = Double.parseDouble(splitlist2[3]);
                                            misms = cov - countdict.get(0).get('.') - countdict.get(0).get(',');
                                            relmism = misms/cov;
                                            arrest = countdict.get(1).get('^')/tpcov;

                                            profilewriter.write(splitlist1[0] + "\t" + splitlist1[1] + "\t" + splitlist1[2] + "\t" + splitlist1[3] 
                                                + "\t" + relmism 
                                                + "\t" + countdict.get(0).get('A') + "\t" + countdict.get(0).get('G') + "\t" + countdict.get(0).get('T') + "\t" + countdict.get(0).get('C') + "\t" + countdict.get(0).get('N') + "\t" + countdict.get(0).get('a') + "\t"
                                                + countdict.get(0).get('g') + "\t" + countdict.get(0).get('t') + "\t" + countdict.get(0).get('c') + "\t" + countdict.get(0).get('n') + "\t"
                                                + arrest + "\n");

                                            postablewriter.write(splitlist1[1] + "\t" + splitlist1[2] + "\t" + splitlist1[3]
                                                                + "\t" + relmism 
                                                                + "\t" + sum(countdict.get(0).get('A'),countdict.get(0).get('a')) + "\t" + sum(countdict.get(0).get('G'),countdict.get(0).get('g')) + "\t" + sum(countdict.get(0).get('T'),countdict.get(0).get('t')) + "\t" + sum(countdict.get(0).get('C'),countdict.get(0).get('c')) + "\t"
                                                                + arrest +"\n");

                                            if (reflength < 100) sequence += splitlist1[2];
                                            writelinecounter += 1;
                                            reflength += 1;

                                            maxcov = Math.max(maxcov, (int) cov);
                                            if ((countdict.get(1).get('^')/100.0)*arrest >= 0.05) higharrests += 1;
                                            if ((misms/100)*relmism >= 0.05) snps += 1;
                                            if ((cov >= 20.0) && ((misms - Collections.max(Arrays.asList(countdict.get(0).get('A')+countdict.get(0).get('a'), countdict.get(0).get('G')+countdict.get(0).get('g'), countdict.get(0).get('T')+countdict.get(0).get('t'),countdict.get(0).get('C')+countdict.get(0).get('c'))))/cov > 0.1)) heterosnps += 1; 
                                            hits += (arrest)*tpcov;

                                            // Raising both by one makes pos+1 < nextpos mean pos <
                                            // line2's position. With line1 at 10 and line2 at 14,
                                            // pos 11 and nextpos 15 give placeholder rows 11, 12
                                            // and 13.
                                            pos += 1;
                                            nextpos += 1;

                                            // Placeholder rows inside the gap, still passing
                                            // through the 1000-row block change.
                                            while ((splitlist1[0].equals(splitlist2[0])) && (pos+1 < nextpos)) {

                                                    if (writelinecounter == 1000) {
                                                            postablewriter.close();
                                                            updateTimeInfo();
                                                            progressbar.setValue((int) (100 * readlinecounter / totallines1));
                                                            progressbar.repaint();
                                                            block += 1;
                                                            file1 = new File(folder + "/" + refnumber + "_" + block + ".txt");
                                                            os = new FileOutputStream(file1);
                                                            osw = new OutputStreamWriter(os);
                                                            postablewriter = new BufferedWriter(osw);
                                                            Thread.sleep(1);

                                                            writelinecounter = 0;
                                                            postablewriter.write("position\trefbase\tcoverage\tmm_ratio\ta_mism\tg_mism\tt_mism\tc_mism\tarrest_rate\n");
                                                    }

                                                    postablewriter.write(pos + "\tX\t0\t0.0\t0\t0\t0\t0\t0.0\n");
                                                    if (reflength < 100) sequence += "X";
                                                    writelinecounter += 1;
                                                    reflength += 1;

                                                    pos += 1;

                                            }

                                            // After the gap, the window moves one line, as in the
                                            // consecutive run.
                                            line1 = line2;
                                            splitlist1 = splitlist2;
                                            line2 = line3;
                                            splitlist2 = line2.split("\t");

                                            countdict.remove(0);
                                            parsePile(splitlist2[4], splitlist2[2].charAt(0));

                                            line3 = br2.readLine();
                                            readlinecounter += 1;

                                    }

                                    // line2 is on another reference, so line1 is the last position
                                    // of the current one. It is written with arrest 0.0, since no
                                    // next position exists on this reference. Then the table is
                                    // closed and a stats line is written. The window is not moved
                                    // here; the next pass's reference-change step does that.
                                    if (!splitlist2[0].equals(splitlist1[0])) {
                                            cov = Double.parseDouble(splitlist1[3]);
                                            System.out.println(splitlist1[0] + " " + splitlist2[0] + " " + splitlist1[1]);
                                            misms = cov - countdict.get(0).get('.') - countdict.get(0).get(',');
                                            relmism = misms/cov;

                                            profilewriter.write(splitlist1[0] + "\t" + splitlist1[1] + "\t" + splitlist1[2] + "\t" + splitlist1[3] 
                                                + "\t" + relmism 
                                                + "\t"
                                                + countdict.get(0).get('A') + "\t" + countdict.get(0).get('G') + "\t" + countdict.get(0).get('T') + "\t" + countdict.get(0).get('C') + "\t" + countdict.get(0).get('N') + "\t" + countdict.get(0).get('a') + "\t"
                                                + countdict.get(0).get('g') + "\t" + countdict.get(0).get('t') + "\t" + countdict.get(0).get('c') + "\t" + countdict.get(0).get('n') + "\t"
                                                + "0.0" + "\n");

                                            postablewriter.write(splitlist1[1] + "\t" + splitlist1[2] + "\t" + splitlist1[3]
                                                + "\t" + relmism 
                                                + "\t" + sum(countdict.get(0).get('A'),countdict.get(0).get('a')) + "\t" + sum(countdict.get(0).get('G'),countdict.get(0).get('g')) + "\t" + sum(countdict.get(0).get('T'),countdict.get(0).get('t')) + "\t" + sum(countdict.get(0).get('C'),countdict.get(0).get('c')) + "\t"
                                                + "0.0" +"\n");

                                            if (reflength < 100) sequence += splitlist1[2];
                                            writelinecounter += 1;
                                            reflength += 1;

                                            maxcov = Math.max(maxcov, (int) cov);
                                            // This last row has no arrest value, so higharrests
                                            // and hits are left unchanged.
                                            if ((misms/100)*relmism >= 0.05) snps += 1;
                                            if ((cov >= 20.0) && ((misms - Collections.max(Arrays.asList(countdict.get(0).get('A')+countdict.get(0).get('a'), countdict.get(0).get('G')+countdict.get(0).get('g'), countdict.get(0).get('T')+countdict.get(0).get('t'),countdict.get(0).get('C')+countdict.get(0).get('c'))))/cov > 0.1)) heterosnps += 1; 


                                            // Closes only this reference's table; profilewriter
                                            // stays open for the next references.
                                            postablewriter.close();

                                            // Stats columns: reference name, profile path,
                                            // reflength, first 100 bases, maxcov, higharrests,
                                            // snps, heterosnps, hits and sample.
                                            statsfile.write(splitlist1[0] + "\t" + currentsamfile + ".sorted.bam.pileup.profile" + "\t" + reflength + "\t" + sequence + "\t" + maxcov + "\t" + higharrests + "\t" + snps + "\t" + heterosnps + "\t" + hits + "\t" + sample + "\n");
                                    }
                                    else if (line3 != null) {
                                            if (writelinecounter == 1000) {
                                                    postablewriter.close();
                                                    updateTimeInfo();
                                                    progressbar.setValue((int) (100 * readlinecounter / totallines1));
                                                    progressbar.repaint();
                                                    block += 1;
                                                    file1 = new File(folder + "/" + refnumber + "_" + block + ".txt");
                                                    os = new FileOutputStream(file1);
                                                    osw = new OutputStreamWriter(os);
                                                    postablewriter = new BufferedWriter(osw);
                                                    Thread.sleep(1);

                                                    writelinecounter = 0;
                                                    postablewriter.write("position\trefbase\tcoverage\tmm_ratio\ta_mism\tg_mism\tt_mism\tc_mism\tarrest_rate\n");
                                            }

                                            cov = Double.parseDouble(splitlist1[3]);
                                            tpcov = Double.parseDouble(splitlist2[3]);
                                            misms = cov - countdict.get(0).get('.') - countdict.get(0).get(',');
                                            relmism = misms/cov;
                                            arrest = countdict.get(1).get('^')/tpcov;

                                            profilewriter.write(splitlist1[0] + "\t" + splitlist1[1] + "\t" + splitlist1[2] + "\t" + splitlist1[3] 
                                                + "\t" + relmism 
                                                + "\t" + countdict.get(0).get('A') + "\t" + countdict.get(0).get('G') + "\t" + countdict.get(0).get('T') + "\t" + countdict.get(0).get('C') + "\t" + countdict.get(0).get('N') + "\t" + countdict.get(0).get('a') + "\t"
                                                + countdict.get(0).get('g') + "\t" + countdict.get(0).get('t') + "\t" + countdict.get(0).get('c') + "\t" + countdict.get(0).get('n') + "\t"
                                                + arrest + "\n");

                                            postablewriter.write(splitlist1[1] + "\t" + splitlist1[2] + "\t" + splitlist1[3]
                                                    + "\t" + relmism 
                                                    + "\t" + sum(countdict.get(0).get('A'),countdict.get(0).get('a')) + "\t" + sum(countdict.get(0).get('G'),countdict.get(0).get('g')) + "\t" + sum(countdict.get(0).get('T'),countdict.get(0).get('t')) + "\t" + sum(countdict.get(0).get('C'),countdict.get(0).get('c')) + "\t"
                                                    + arrest + "\n");

                                            if (reflength < 100) sequence += splitlist1[2];
                                            writelinecounter += 1;
                                            reflength += 1;

                                            maxcov = Math.max(maxcov, (int) cov);
                                            if ((countdict.get(1).get('^')/100.0)*arrest >= 0.05) higharrests += 1;
                                            if ((misms/100)*relmism >= 0.05) snps += 1;
                                            if ((cov >= 20.0) && ((misms - Collections.max(Arrays.asList(countdict.get(0).get('A')+countdict.get(0).get('a'), countdict.get(0).get('G')+countdict.get(0).get('g'), countdict.get(0).get('T')+countdict.get(0).get('t'),countdict.get(0).get('C')+countdict.get(0).get('c'))))/cov > 0.1)) heterosnps += 1; 
                                            hits += (arrest)*tpcov;

                                            line1 = line2;
                                            splitlist1 = splitlist2;
                                            line2 = line3;
                                            splitlist2 = line2.split("\t");

                                            countdict.remove(0);
                                            parsePile(splitlist2[4], splitlist2[2].charAt(0));

                                            line3 = br2.readLine();
                                            readlinecounter += 1;
                                    }

                            }

                            // After the loop line3 is null, so only line1 and line2 are left. They
                            // are written here as the final two positions: line1 with the arrest
                            // rate from line2's read starts, then placeholder rows for any gap, then
                            // line2 with 0.0 as it has no next line.
                            cov = Double.parseDouble(splitlist1[3]);
                            // Coverage of line2, the denominator of line1's arrest rate.
                            tpcov = Double.parseDouble(splitlist2[3]);
                            misms = cov - countdict.get(0).get('.') - countdict.get(0).get(',');
                            relmism = misms/cov;
                            arrest = countdict.get(1).get('^')/tpcov;

                            profilewriter.write(splitlist1[0] + "\t" + splitlist1[1] + "\t" + splitlist1[2] + "\t" + splitlist1[3] 
                                + "\t" + relmism 
                                + "\t"
                                + countdict.get(0).get('A') + "\t" + countdict.get(0).get('G') + "\t" + countdict.get(0).get('T') + "\t" + countdict.get(0).get('C') + "\t" + countdict.get(0).get('N') + "\t" + countdict.get(0).get('a') + "\t"
                                + countdict.get(0).get('g') + "\t" + countdict.get(0).get('t') + "\t" + countdict.get(0).get('c') + "\t" + countdict.get(0).get('n') + "\t"
                                + arrest + "\n");

                            postablewriter.write(splitlist1[1] + "\t" + splitlist1[2] + "\t" + splitlist1[3]
                                    + "\t" + relmism 
                                    + "\t" + (countdict.get(0).get('A')+countdict.get(0).get('a')) + "\t" + (countdict.get(0).get('G')+countdict.get(0).get('g')) + "\t" + (countdict.get(0).get('T')+countdict.get(0).get('t')) + "\t" + (countdict.get(0).get('C')+countdict.get(0).get('c')) + "\t"
                                    + arrest +"\n");

                            // These last rows skip the block check and don't raise
                            // writelinecounter, so they go into whichever block file is open.
                            if (reflength < 100) sequence += splitlist1[2];
                            reflength += 1;

                            maxcov = Math.max(maxcov, (int) cov);
                            if ((countdict.get(1).get('^')/100.0)*arrest >= 0.05) higharrests += 1;
                            if ((misms/100)*relmism >= 0.05) snps += 1;
                            if ((cov >= 20.0) && ((misms - Collections.max(Arrays.asList(countdict.get(0).get('A')+countdict.get(0).get('a'), countdict.get(0).get('G')+countdict.get(0).get('g'), countdict.get(0).get('T')+countdict.get(0).get('t'),countdict.get(0).get('C')+countdict.get(0).get('c'))))/cov > 0.1)) heterosnps += 1; 
                            hits += (arrest)*tpcov;

                            // Placeholders from line1's position plus one up to line2's position
                            // minus one; none are written when the two are adjacent.
                            for (pos = Integer.parseInt(splitlist1[1]) + 1, nextpos = Integer.parseInt(splitlist2[1]); pos < nextpos; pos++) {
                                    postablewriter.write(pos + "\tX\t0\t0.0\t0\t0\t0\t0\t0.0\n");
                                    if (reflength < 100) sequence += "X";
                                    reflength += 1;
                            }

                            // line2 becomes the row to write, and its counts shift to index 0.
                            splitlist1 = splitlist2;
                            countdict.remove(0);

                            // Mismatch ratio for line2, computed from the counts now at index 0.
                            cov = Double.parseDouble(splitlist1[3]);
                            misms = cov - countdict.get(0).get('.') - countdict.get(0).get(',');
                            relmism = misms/cov;

                            profilewriter.write(splitlist1[0] + "\t" + splitlist1[1] + "\t" + splitlist1[2] + "\t" + splitlist1[3] 
                                + "\t" + relmism 
                                + "\t"
                                + countdict.get(0).get('A') + "\t" + countdict.get(0).get('G') + "\t" + countdict.get(0).get('T') + "\t" + countdict.get(0).get('C') + "\t" + countdict.get(0).get('N') + "\t" + countdict.get(0).get('a') + "\t"
                                + countdict.get(0).get('g') + "\t" + countdict.get(0).get('t') + "\t" + countdict.get(0).get('c') + "\t" + countdict.get(0).get('n') + "\t"
                                + "0.0" + "\n");

                            postablewriter.write(splitlist1[1] + "\t" + splitlist1[2] + "\t" + splitlist1[3] 
                                    + "\t" + relmism 
                                    + "\t" + (countdict.get(0).get('A')+countdict.get(0).get('a')) + "\t" + (countdict.get(0).get('G')+countdict.get(0).get('g')) + "\t" + (countdict.get(0).get('T')+countdict.get(0).get('t')) + "\t" + (countdict.get(0).get('C')+countdict.get(0).get('c')) + "\t"
                                    + "0.0" +"\n");

                            if (reflength < 100) sequence += splitlist1[2];
                            reflength += 1;

                            maxcov = Math.max(maxcov, (int) cov);
                            // The final row has no next position, so only snps and heterosnps can
                            // change; higharrests and hits stay as they are.
                            if ((misms/100)*relmism >= 0.05) snps += 1;
                            if ((cov >= 20.0) && ((misms - Collections.max(Arrays.asList(countdict.get(0).get('A')+countdict.get(0).get('a'), countdict.get(0).get('G')+countdict.get(0).get('g'), countdict.get(0).get('T')+countdict.get(0).get('t'),countdict.get(0).get('C')+countdict.get(0).get('c'))))/cov > 0.1)) heterosnps += 1; 


                            // Closes the table, the profile and the pileup reader. statsfile and
                            // posfilehashfile stay open for the caller.
                            postablewriter.close();
                            profilewriter.close();
                            br2.close();

                            // Stats line for the last reference, with the same columns as the
                            // earlier ones.
                            statsfile.write(splitlist1[0] + "\t" + currentsamfile + ".sorted.bam.pileup.profile" + "\t" + reflength + "\t" + sequence + "\t" + maxcov + "\t" + higharrests + "\t" + snps + "\t" + heterosnps + "\t" + hits + "\t" + sample + "\n");

                            System.out.println("################################");

                    }
                    }
                }
                else {
                    // Phase two is skipped entirely when the stats file exists, so no tables are
                    // rewritten.
                    textarea.append("### Stats found! To repeat entire profiling, use cleanup function first.\n");
                }
                // The returned value carries no data.
                return "";
    }
        
        /**
         * Runs on the Swing event thread once doInBackground ends, whether it returns, throws or
         * is cancelled.
         */
        @Override
        protected void done() {
            // Stops the external process, whether the work finished, failed or was cancelled. It is
            // null when the command could not be started.
            if (samtoolsprocess != null) samtoolsprocess.destroy();
            // get() rethrows a failure from doInBackground as ExecutionException, which is logged.
            // A cancel raises CancellationException instead, which is ignored.
            try {
                get();
            } catch (CancellationException ex) {
                
            } catch (InterruptedException ex) {
                // Logged under the GUI class's logger name.
                Logger.getLogger(GUI.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(GUI.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    
    
}
