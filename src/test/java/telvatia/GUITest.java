/*
 * Runs the whole pipeline through the window on a small SAM file and a two-sequence FASTA file in
 * a temporary folder. It then checks the stats rows, posfilehash.txt, the pileup profile and a
 * positional table. A second run and Cleanup follow.
 */
package telvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GUITest {

	static final String REF1 = "CAGATTTTCATATTATGCAGAAAATCTACTTCGCCTGATA";
	static final String REF2 = "CGAGTCGGTTATCTTCGGAT";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds one SAM record with flag 0, MAPQ 60 and CIGAR 10M, so seq must be 10 bases long to
	 * match the ten quality characters.
	 */
	static String read(String ref, String seq, int pos) {
		return "r" + pos + "\t0\t" + ref + "\t" + pos + "\t60\t10M\t*\t0\t0\t" + seq + "\tIIIIIIIIII\n";
	}

	/**
	 * Polls up to 600 times at 100 ms, about a minute, then asserts so that a timeout fails the
	 * test.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600 && !condition.call(); i++) Thread.sleep(100);
		assertTrue(condition.call());
	}

	@Test
	public void profilesASamFileFromTheWindow() throws Exception {
		// The folder is named sample7 because the stats rows and posfilehash.txt carry the SAM
		// directory's name.
		final File dir = folder.newFolder("sample7");
		File sam = new File(dir, "reads.sam");
		Files.write(new File(dir, "ref.fa").toPath(), (">ref1\n" + REF1 + "\n>ref2\n" + REF2 + "\n").getBytes(StandardCharsets.UTF_8));
		Files.write(sam.toPath(), ("@SQ\tSN:ref1\tLN:40\n@SQ\tSN:ref2\tLN:20\n"
				+ read("ref1", REF1.substring(4, 14), 5)
				+ read("ref1", "TTATCATATT", 5)
				+ read("ref1", REF1.substring(7, 17), 8)
				+ read("ref1", REF1.substring(24, 34), 25)
				+ read("ref1", REF1.substring(30, 40), 31)
				+ read("ref2", REF2.substring(2, 12), 3)
				+ read("ref2", REF2.substring(10, 20), 11)).getBytes(StandardCharsets.UTF_8));

		final GUI gui = new GUI();
		gui.samfield.setText(sam.getPath());
		gui.fastafield.setText(new File(dir, "ref.fa").getPath());
		SwingUtilities.invokeAndWait(() -> gui.runbutton.doClick());
		final File stats = new File(dir, "mapping_table.stats");
		await(() -> stats.exists());

		List<String> rows = Files.readAllLines(stats.toPath());
		assertEquals(2, rows.size());
		String[] ref1 = rows.get(0).split("\t");
		assertEquals("ref1", ref1[0]);
		assertEquals("40", ref1[2]);
		// The ref1 reads cover positions 5..17 and 25..40, so positions 1..4 and 18..24 become X:
		// four X, 13 bases, seven X, then the last 16 bases.
		assertEquals("XXXX" + REF1.substring(4, 17) + "XXXXXXX" + REF1.substring(24), ref1[3]);
		assertEquals("sample7", ref1[9]);
		String[] ref2 = rows.get(1).split("\t");
		assertEquals("ref2", ref2[0]);
		assertEquals("20", ref2[2]);
		assertEquals("sample7", ref2[9]);
		assertEquals("ref1\tsample7\t1\nref2\tsample7\t2\n",
				new String(Files.readAllBytes(new File(dir, "posfilehash.txt").toPath()), StandardCharsets.UTF_8));
		List<String> profile = Files.readAllLines(new File(dir, "reads.sam.sorted.bam.pileup.profile").toPath());
		assertTrue(profile.contains("ref1\t7\tT\t2\t0.5\t1\t0\t1\t0\t0\t0\t0\t0\t0\t0\t0.3333333333333333"));
		List<String> table = Files.readAllLines(new File(dir, "positional_tables/1_1.txt").toPath());
		// The table has 41 lines for the 40-base ref1, so line pos holds position pos.
		assertEquals(41, table.size());
		for (int pos : new int[] {1, 4, 18, 24})
			assertEquals(pos + "\tX\t0\t0.0\t0\t0\t0\t0\t0.0", table.get(pos));
		assertEquals("5\tT\t2\t0.0\t0\t0\t2\t0\t0.0", table.get(5));
		assertTrue(gui.logarea.getText().contains("### Making pileup..."));

		// A second run finds the existing stats; the test also waits for the empty temporary file
		// to be deleted before Cleanup removes mapping_table.stats.
		SwingUtilities.invokeAndWait(() -> gui.runbutton.doClick());
		await(() -> gui.logarea.getText().contains("Stats found!") && !new File(dir, "mapping_table.stats.tmp").exists());
		SwingUtilities.invokeAndWait(() -> gui.cleanupbutton.doClick());
		assertFalse(stats.exists());
		gui.dispose();
	}
}
