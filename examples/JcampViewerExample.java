/*
 * Creates the viewer first, then runs the parser, which hands each spectrum to the listener; the
 * listener prints it and adds it to the viewer. The window is built after parse returns, so it
 * shows every spectrum read.
 */
package examples;

import com.jalnenor.chemistry.chemlib.interfaces.SpectrumInterface;
import com.jalnenor.chemistry.chemlib.jcamp.JcampListener;
import com.jalnenor.chemistry.chemlib.jcamp.JcampParser;
import com.jalnenor.chemistry.chemlib.viewers.NMRViewer;

import java.io.FileReader;

import javax.swing.JFrame;

/**
 * Example: reads a JCAMP-DX file (examples/example.jdx by default) with JcampParser and shows its
 * spectra in a window, in an NMRViewer (the SpectrumViewer for NMR spectra).
 */
public class JcampViewerExample {

	public static void main(String[] args) throws Exception {
		// A relative default path, resolved against the working directory.
		String file = args.length > 0 ? args[0] : "examples/example.jdx";
		NMRViewer viewer = new NMRViewer();
		JcampParser parser = new JcampParser(new FileReader(file));
		// Only jcampData acts; the header, footer and notes are ignored.
		parser.addJcampListener(new JcampListener() {
			public void jcampBegin(String header) { }
			public void jcampEnd(String footer) { }
			public void jcampNote(JcampParser.Note note) { }
			public void jcampData(Object data) {
				parser.print((JcampParser.Spectrum) data);
				try {
					// When adding fails, the message is printed and jcampData returns normally, so
					// only that spectrum is missing.
					viewer.addSpectrum((SpectrumInterface) data);
				} catch (Exception e) {
					System.out.println("Cannot show the spectrum: " + e);
				}
			}
		});
		parser.parse();

		JFrame frame = new JFrame("JCAMP-DX: " + file);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(viewer);
		frame.setSize(800, 500);
		frame.setVisible(true);
	}
}
