package telvatia;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SamWorkerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	SamWorker worker(File dir, BufferedWriter posfile, BufferedWriter stats) {
		String sam = new File(dir, "s.sam").getPath();
		return new SamWorker(new JLabel(), new Date(), posfile, stats, "python3", dir.getPath(),
				new File(dir, "driver.py").getPath(), sam, new File(dir, "ref.fa").getPath(), "samtools",
				new JTextArea(), new JProgressBar(), new JLabel());
	}

	@Test
	public void pileParsingAndPathRules() throws Exception {
		SamWorker w = worker(folder.getRoot(), null, null);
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

		assertEquals("run1", w.givePathEnd("/data/run1"));
		assertEquals("run2", w.givePathEnd("C:\\data\\run2"));
		assertEquals("", w.givePathEnd("run3"));
		assertEquals("/a/b", w.removeLastNPathElements("/a/b/c.sam", 1));
		assertEquals("C:\\a", w.removeLastNPathElements("C:\\a\\b\\c.sam", 2));
	}
}
