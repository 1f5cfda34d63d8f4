package patcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * 
 * main class of the patcher
 * 
 *
 */
final class Main extends JFrame {
	
	// text area in which all the log messages are printed
	private final JTextArea textArea;
	
	// instance of this class
	private static Main instance;
	
	// set to true when the program stops
	private static boolean finished = false;
	
	// here we keep the two PatchFiles; null means they weren't found
	static PatchFile disc1 = null, disc2 = null;
	
	// for displaying German messages if the user is using that language
	static final boolean germanLocale = Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage());
	
	// log output: status (updated constantly) and other messages (appended to the log)
	private static String logText = "", statusText = null;
	
	// util to read everything from an InputStream until the end is reached
	static final byte[] readStream(InputStream source) throws IOException {
		// Reads in 1 MiB chunks; the result grows as needed, so an empty stream gives an empty
		// array.
		final int bufSize = 0x100000;
		final byte[] buf = new byte[bufSize];
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		for(int r; (r = source.read(buf, 0, bufSize)) != -1; )
			baos.write(buf, 0, r);
		
		return baos.toByteArray();
	}
	
	// util to read a 32bit integer in big endian byte order
	static final int readBigEndianInt(byte[] from, int beginIndex) {
		// Each byte is masked with 0xff so sign extension can't set the high bits; bytes 12 34 56
		// 78 give 0x12345678.
		return ((0xff & from[beginIndex]) << 24) | ((0xff & from[beginIndex + 1]) << 16)
				| ((0xff & from[beginIndex + 2]) << 8) | (0xff & from[beginIndex + 3]);
	}
	
	// Constructor: creates the JFrame
	private Main() {
		// Set before any log call, because refreshView reaches the text area through this field.
		instance = this;
		
		// Closing does nothing until finish() switches to EXIT_ON_CLOSE, so the window can't be
		// closed in the middle of patching.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setSize(800, 600);
		setTitle("Baten Kaitos Origins Patcher v3 (Helsionium)");
		
		// center window on screen
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the 800x600 frame; on a 1920x1080 screen the corner lands at (560, 240).
		setLocation(screenSize.width / 2 - getSize().width / 2, screenSize.height / 2 - getSize().height / 2);
		
		// set up text area
		textArea = new JTextArea();
		textArea.setBackground(Color.BLACK);
		textArea.setForeground(Color.WHITE);
		textArea.setMargin(new Insets(10, 10, 10, 10));
		textArea.setFont(new Font("Monospaced", Font.BOLD, 20));
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setEditable(false);
		
		// put it in a scroll pane
		final JScrollPane pane = new JScrollPane(textArea);
		pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		
		add(pane);
		setVisible(true);
	}
	
	static final void logLine(String message) {
		// The whole log is kept as one string and written to the text area again on every call.
		logText += (message + '\n');
		refreshView();
	}
	
	static final void appendText(String message) {
		// Adds a space instead of a newline, so a following "OK." ends up on the same line.
		logText += (message + ' ');
		refreshView();
	}
	
	static final void logFormat(String format, Object... args) {
		// The "%n" line ending is appended to the caller's format.
		logText += String.format(format + "%n", args);
		refreshView();
	}
	
	private static final void refreshView() {
		// The status line is always shown below the log and is never part of logText.
		if(statusText == null)
			instance.textArea.setText(logText);
		else
			instance.textArea.setText(logText + '\n' + statusText);
		// Moves the caret to the end so the scroll pane follows the newest output.
		instance.textArea.setCaretPosition(instance.textArea.getDocument().getLength());
	}
	
	static final void setStatus(String newStatus, boolean extract) {
		// Clearing the status doesn't refresh; it disappears with the next log call.
		if(newStatus == null) {
			// clear status
			statusText = null;
		} else {
			// prepend "Patching ..." or "Copying ..." and append "..."
			statusText = new StringBuilder(extract ? (germanLocale ? "Kopiere " : "Copying ")
					: (germanLocale ? "Patche " : "Patching ")).append(newStatus).append("...").toString();
			refreshView();
		}
	}
	
	// the program has terminated for whatever reason
	static final void finish() {
		logLine("");
		// Call this before every return from main, so the window can be closed again.
		logLine(germanLocale ? "Das Programm ist am Ende angelangt.\nDu kannst dieses Fenster nun schließen."
				: "The program has terminated.\nYou may close the window now.");
		instance.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		finished = true;
	}
	
	// main method
	public static final void main(String[] args) {
		new Main();
		logLine("############################################");
		logLine("Baten Kaitos Origins Patcher v3 (Helsionium)");
		logLine("############################################");
		logLine("");
		logLine(germanLocale ? "Suche Images in aktuellem Ordner..." : "Searching for images in current folder...");
		
		try {
			// check every file in the current folder that is large enough to be a disc image
			final File[] children = new File(System.getProperty("user.dir")).listFiles();
			// listFiles returns null if the folder can't be read; that is reported through the
			// IOException handler.
			if(children == null)
				throw new IOException();
			
			for(File child : children) {
				// Files under 1,000,000,000 bytes are skipped without a message.
				if(child.isFile() && child.length() >= 1000000000L) {
					final PatchFile image = new PatchFile(child);
					PatchFile found;
					
					// check the image and report why it can't be used
					switch(image.open()) {
						case 1:
							found = image;
							break;
						case 3:
							logFormat(germanLocale ? "Fehler beim Lesen: %s" : "Error while reading: %s",
									child.getName());
							found = null;
							break;
						case 5:
							logFormat(germanLocale ? "Kein Baten Kaitos Origins-Image: %s" :
								"Not a Baten Kaitos Origins image: %s", child.getName());
							found = null;
							break;
						case 6:
							logFormat(germanLocale ? "Japanische Version nicht unterstützt: %s" :
								"The Japanese version is not supported: %s", child.getName());
							found = null;
							break;
						case 7:
							logFormat(germanLocale ? "Dateisystem ungültig: %s" : "File system invalid: %s",
									child.getName());
							found = null;
							break;
						case 8:
							logFormat(germanLocale ? "Indexdatei ungültig: %s" : "Index file invalid: %s",
									child.getName());
							found = null;
							break;
						// Only the first image found for each disc number is kept; later ones give
						// result 10.
						case 10:
							logFormat(germanLocale ? "Ignoriere weiteres Disc %d-Image: %s" :
								"Ignoring additional Disc %d image: %s", image.discNumber,
									child.getName());
							found = null;
							break;
						default:
							found = null;
							break;
					}
					
					// report a usable image and keep it as disc 1 or 2
					if(found != null)
						if(found.discNumber == 1) {
							logFormat(germanLocale ? "Disc %d-Image gefunden: %s" : "Found Disc %d image: %s",
									1, child.getName());
							disc1 = found;
						} else {
							logFormat(germanLocale ? "Disc %d-Image gefunden: %s" : "Found Disc %d image: %s",
									2, child.getName());
							disc2 = found;
						}
				}
			}
			
			if(disc1 == null && disc2 == null) {
				// nothing found
				logLine(germanLocale ? "Keine Images im aktuellen Ordner gefunden." :
					"No images found in current folder.");
				finish();
				return;
			}
			
			// if only one of the two was found
			if(disc1 != null && disc2 == null)
				logFormat(germanLocale ? "Nur Disc %d im aktuellen Ordner gefunden." :
					"Only a Disc %d image was found in the current folder.", 1);
			else if(disc1 == null && disc2 != null)
				logFormat(germanLocale ? "Nur Disc %d im aktuellen Ordner gefunden." :
					"Only a Disc %d image was found in the current folder.", 2);
			else {
				// both were found
				logLine(germanLocale ? "Beide Images gefunden." : "Found both images.");
				logLine("");
			}
			
			// if program has terminated
			if(finished)
				return;
			
			// warn if one image file is missing
			if(disc1 == null || disc2 == null) {
				if(JOptionPane.showConfirmDialog(instance, germanLocale ? "Es wurde nur ein Image gefunden. "
						+ "Der Discwechsel wird nicht funktionieren, wenn nicht beide Images mit denselben Einstellungen gepatcht werden. "
						+ "Trotzdem fortfahren?" : "Only one image file was found. "
								+ "Unless both images are patched with the same settings, changing discs within the game will be broken. "
								+ "Proceed anyway?", germanLocale ? "Warnung" : "Warning", JOptionPane.YES_NO_OPTION)
						== JOptionPane.NO_OPTION) {
					finish();
					return;
				}
			}
			
			logLine(germanLocale ? "Lade Patchdaten..." : "Loading patch data...");
			// Must run after both discs have been found, because the warnings below read the
			// states it sets.
			PatchFile.initStates();
			
			// if the Battlefield patch is incompatible
			if(PatchFile.versionState == 4)
				JOptionPane.showMessageDialog(instance, germanLocale ?
						"Der Patch zur Behebung eines Fehlers im Schlachtfeld zu Atria\n"
						+ "wird nicht angewendet, weil das Image damit nicht kompatibel ist."
						: "The bugfix for the Battlefield of Atria will\n"
						+ "not be applied because the image is incompatible.", germanLocale ? "Warnung" : "Warning",
						JOptionPane.WARNING_MESSAGE);
			
			// if this one image file is already partially patched with the German patch
			if(PatchFile.languageState == 2)
				JOptionPane.showMessageDialog(instance, germanLocale ?
						"Dieses Image wurde unvollständig mit der deutschen Übersetzung gepatcht.\n"
						+ "Es ist möglich, den Patch-Vorgang zu vervollständigen."
						: "The German translation patch has been partially applied to this image.\n"
						+ "It is possible to complete the patching process.", "Information",
						JOptionPane.INFORMATION_MESSAGE);
			
			// open PatchSelectionDialog
			final PatchOptions options = new PatchSelectionDialog(instance, disc1 == null || disc2 == null)
					.showAndGetOptions();
			// The selection dialog can end the program, for example when the user cancels.
			if(finished)
				return;
			
			if(options.mergeDiscs) {
				// merge both discs and patch them together
				disc1.mergeFrom(disc2);
				// Pass number 3 stands for the merged discs, next to 1 and 2 for single discs.
				final DiscPass pass = new DiscPass(options, 3);
				
				appendText(germanLocale ? "Prüfe Discs..." : "Checking Discs...");
				// A failed check ends the program before anything is written to either image.
				if(!pass.check()) {
					logLine("");
					finish();
					return;
				}
				logLine("OK.");
				logLine("");
				logLine(germanLocale ? "Patche Discs..." : "Patching Discs...");
				
				disc1.applyPatch(pass);
				disc1.flushTable();
			} else {
				final DiscPass
				pass1 = new DiscPass(options, 1),
				pass2 = new DiscPass(options, 2);
				
				// Both discs are checked before either is patched, so an error in disc 2 leaves
				// disc 1 unchanged.
				if(disc1 != null) {
					appendText(germanLocale ? "Prüfe Disc 1..." : "Checking Disc 1...");
					disc1.markEntries(1);
					if(!pass1.check()) {
						logLine("");
						finish();
						return;
					}
					logLine("OK.");
				}
				if(disc2 != null) {
					appendText(germanLocale ? "Prüfe Disc 2..." : "Checking Disc 2...");
					disc2.markEntries(2);
					if(!pass2.check()) {
						logLine("");
						finish();
						return;
					}
					logLine("OK.");
				}
				
				if(disc1 != null) {
					logLine("");
					logFormat(germanLocale ? "Patche Disc %d..." : "Patching Disc %d...", 1);
					disc1.applyPatch(pass1);
				}
				if(disc2 != null) {
					logLine("");
					logFormat(germanLocale ? "Patche Disc %d..." : "Patching Disc %d...", 2);
					disc2.applyPatch(pass2);
				}
				
				// The tables are written only after both discs are patched.
				if(disc1 != null)
					disc1.flushTable();
				if(disc2 != null)
					disc2.flushTable();
			}
			
			logLine("");
			logLine(germanLocale ? "Fertig!" : "Done!");
			finish();
		} catch(IOException ioe) {
			// This covers every IOException thrown during patching, not only errors while
			// searching.
			logLine(germanLocale ? "Fehler beim Suchen nach Images." : "Error while searching for images.");
			finish();
			return;
		}
	}
	
}
