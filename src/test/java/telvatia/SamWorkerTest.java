/*
 * Tests SamWorker's pileup-string counting and path helpers directly, then runs a worker over a
 * prepared pileup file. It checks the last profile line, rows of a positional table and the shape
 * of the stats rows.
 */
package telvatia;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SamWorkerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The SAM path is s.sam in dir, and the writers may be null when only the parsing and path
	 * helpers are called.
	 */
	SamWorker worker(File dir, BufferedWriter posfile, BufferedWriter stats) {
		String sam = new File(dir, "s.sam").getPath();
		return new SamWorker(new JLabel(), new Date(), posfile, stats, "python3", dir.getPath(),
				new File(dir, "driver.py").getPath(), sam, new File(dir, "ref.fa").getPath(), "samtools",
				new JTextArea(), new JProgressBar(), new JLabel());
	}

	@Test
	public void pileParsingAndPathRules() throws Exception {
		SamWorker w = worker(folder.getRoot(), null, null);
		// Traced: ^ counts once and the G after it is skipped; +12 skips ACGTACGTACGT so the
		// following A counts once; -1 skips T so only t counts; the . and , also add 2 to the
		// reference base C.
		w.parsePile("^G.$,+12ACGTACGTACGTA-1Tt", 'C');
		HashMap<Character, Integer> counts = w.countdict.get(1);
		assertEquals(1, (int) counts.get('^'));
		assertEquals(0, (int) counts.get('G'));
		assertEquals(1, (int) counts.get('.'));
		assertEquals(1, (int) counts.get(','));
		assertEquals(1, (int) counts.get('A'));
		assertEquals(0, (int) counts.get('T'));
		assertEquals(1, (int) counts.get('t'));
		assertEquals(2, (int) counts.get('C'));

		// givePathEnd takes the text after the last / or \ and returns "" when there is no
		// separator.
		assertEquals("run1", w.givePathEnd("/data/run1"));
		assertEquals("run2", w.givePathEnd("C:\\data\\run2"));
		assertEquals("", w.givePathEnd("run3"));
		assertEquals("/a/b", w.removeLastNPathElements("/a/b/c.sam", 1));
		// Dropping two elements from C:\a\b\c.sam leaves C:\a, keeping the backslash style.
		assertEquals("C:\\a", w.removeLastNPathElements("C:\\a\\b\\c.sam", 2));
	}

	@Test
	public void lastRowsOfAPileup() throws Exception {
		File dir = folder.getRoot();
		Files.write(new File(dir, "driver.py").toPath(), new byte[0]);
		// The pileup file is named after s.sam plus .sorted.bam.pileup, and an empty driver.py is
		// written beside it.
		Files.write(new File(dir, "s.sam.sorted.bam.pileup").toPath(), ("ref1\t1\tA\t2\t^].^].\tII\n"
				+ "ref1\t2\tC\t2\t..\tII\n"
				+ "ref1\t3\tG\t3\t..^].\tIII\n"
				+ "ref1\t4\tT\t4\t...^].\tIIII\n"
				+ "ref2\t1\tA\t2\t^],^],\tII\n"
				+ "ref2\t2\tC\t3\t,,^],\tIII\n"
				+ "ref2\t4\tG\t4\t,,A^]A\tIIII\n").getBytes(StandardCharsets.UTF_8));
		StringWriter stats = new StringWriter();
		BufferedWriter statswriter = new BufferedWriter(stats);
		BufferedWriter poswriter = new BufferedWriter(new StringWriter());
		SamWorker w = worker(dir, poswriter, statswriter);
		w.execute();
		// get() waits until the worker finishes and rethrows any failure from it.
		w.get();
		// Flushed so buffered stats rows reach the StringWriter before it is read.
		statswriter.flush();

		List<String> profile = Files.readAllLines(new File(dir, "s.sam.sorted.bam.pileup.profile").toPath());
		// At ref2 position 4 the two commas match G and the two A's do not, giving the fraction
		// 0.5.
		assertEquals("ref2\t4\tG\t4\t0.5\t2\t2\t0\t0\t0\t0\t0\t0\t0\t0\t0.0", profile.get(profile.size() - 1));
		List<String> table = Files.readAllLines(new File(dir, "positional_tables/2_1.txt").toPath());
		assertEquals("2\tC\t3\t0.0\t0\t0\t0\t3\t0.25", table.get(table.size() - 3));
		// The pileup has no ref2 row for position 3, so its table row holds X and zeros.
		assertEquals("3\tX\t0\t0.0\t0\t0\t0\t0\t0.0", table.get(table.size() - 2));
		String[] rows = stats.toString().split("\n");
		assertEquals(2, rows.length);
		for (String row : rows) {
			// The limit -1 keeps empty trailing fields, so a row always counts ten columns.
			String[] cols = row.split("\t", -1);
			assertEquals(10, cols.length);
			assertEquals("2", cols[8]);
			assertEquals("4", cols[2]);
		}
	}
}
