/*
 * Shows a Swing window whose text fields name a SAM file, a FASTA reference and the Python and
 * samtools commands, and hands them to SamWorker when Run is pressed. The worker writes statistics
 * rows into a temporary file and position rows into posfilehash.txt, both in the SAM file's
 * directory. When the worker finishes, its done() hook closes both writers and turns the temporary
 * file into mapping_table.stats only if something was written to it. Cleanup deletes both output
 * files, and each button reads the fields at the moment it is pressed.
 */
package telvatia;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The main window: takes a SAM file and a FASTA reference and profiles them with SamWorker.
 * Statistics rows go to mapping_table.stats and position-file rows to posfilehash.txt, both next
 * to the SAM file.
 */
public class GUI extends JFrame {

	JTextField samfield = new JTextField(30);
	JTextField fastafield = new JTextField(30);
	JTextField pythonfield = new JTextField("python3");
	JTextField samtoolsfield = new JTextField("samtools");
	JButton runbutton = new JButton("Run");
	JButton cleanupbutton = new JButton("Cleanup");
	JLabel stagelabel = new JLabel();
	JLabel timelabel = new JLabel(" ");
	JProgressBar progressbar = new JProgressBar(0, 100);
	JTextArea logarea = new JTextArea(20, 60);

	public GUI() {
		super("telvatia");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel inputs = new JPanel(new GridLayout(0, 2));
		inputs.add(new JLabel("SAM file"));
		inputs.add(samfield);
		inputs.add(new JLabel("FASTA reference"));
		inputs.add(fastafield);
		inputs.add(new JLabel("Python command"));
		inputs.add(pythonfield);
		inputs.add(new JLabel("Samtools command"));
		inputs.add(samtoolsfield);
		inputs.add(runbutton);
		inputs.add(cleanupbutton);
		JPanel status = new JPanel(new BorderLayout());
		status.add(stagelabel, BorderLayout.WEST);
		status.add(progressbar, BorderLayout.CENTER);
		status.add(timelabel, BorderLayout.SOUTH);
		logarea.setEditable(false);
		add(inputs, BorderLayout.NORTH);
		add(new JScrollPane(logarea), BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
		runbutton.addActionListener(e -> run());
		cleanupbutton.addActionListener(e -> cleanup());
		pack();
	}

	/**
	 * Made absolute so that getParentFile() returns a directory even when the field holds a bare
	 * file name.
	 */
	File samFile() {
		return new File(samfield.getText()).getAbsoluteFile();
	}

	void run() {
		File sam = samFile();
		File dir = sam.getParentFile();
		final File stats = new File(dir, "mapping_table.stats");
		// Rows go to a temporary file first, so mapping_table.stats appears only after the worker
		// has finished, and GUITest waits on its existence for that reason.
		final File tmp = new File(dir, "mapping_table.stats.tmp");
		// The working directory and the samtools.py script come from the JVM's current directory,
		// not from the SAM file's directory.
		String currentpath = System.getProperty("user.dir");
		try {
			final BufferedWriter statswriter = new BufferedWriter(new FileWriter(tmp));
			// Opened in append mode, so each run adds rows to an existing posfilehash.txt until
			// Cleanup removes it.
			final BufferedWriter poswriter = new BufferedWriter(new FileWriter(new File(dir, "posfilehash.txt"), true));
			progressbar.setIndeterminate(true);
			new SamWorker(timelabel, new Date(), poswriter, statswriter, pythonfield.getText(), currentpath,
					new File(currentpath, "samtools.py").getPath(), sam.getPath(), new File(fastafield.getText()).getAbsolutePath(),
					samtoolsfield.getText(), logarea, progressbar, stagelabel) {
				@Override
				protected void done() {
					super.done();
					progressbar.setIndeterminate(false);
					updateTimeInfo();
					try {
						// The writers are closed here and not in run(), because the worker keeps
						// writing to them after run() has returned.
						statswriter.close();
						poswriter.close();
					} catch (IOException ex) {
						Logger.getLogger(GUI.class.getName()).log(Level.SEVERE, null, ex);
					}
					// An empty temporary file is deleted so an earlier mapping_table.stats is
					// kept; on a second run in GUITest the worker logs "Stats found!", the
					// temporary file stays empty, and it is removed.
					if (tmp.length() > 0) tmp.renameTo(stats);
					else tmp.delete();
				}
			}.execute();
		} catch (IOException ex) {
			// If either writer cannot be opened, the error is shown in the log area and no worker
			// is started.
			logarea.append(ex + "\n");
		}
	}

	void cleanup() {
		File dir = samFile().getParentFile();
		// The results of delete() are ignored, so the message below is logged even when a file was
		// absent.
		new File(dir, "mapping_table.stats").delete();
		new File(dir, "posfilehash.txt").delete();
		logarea.append("### Removed mapping_table.stats and posfilehash.txt\n");
	}

	public static void main(String[] args) {
		// The window is built and shown on the Swing event thread.
		SwingUtilities.invokeLater(() -> new GUI().setVisible(true));
	}
}
