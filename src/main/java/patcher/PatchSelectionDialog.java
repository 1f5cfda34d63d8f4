/*
 * Builds and runs a modal dialog in which the user picks which patches to apply to a game image,
 * and returns those choices as a PatchOptions object. The constructor loads a list of known game
 * IDs from a compressed resource, lays out four option groups, and presets or disables controls
 * from the locale and the PatchFile state fields. It then drives its own actionPerformed handler
 * through doClick so that the preset choices pass through the same logic as user clicks.
 * showAndGetOptions blocks on the modal dialog and reads the controls once Apply or Cancel has
 * hidden and disposed it. actionPerformed keeps the title radios, the sidequest radios, the ID
 * field and the ID combo in step, and checks a typed game ID before it lets Apply close the
 * dialog.
 */
package patcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

final class PatchSelectionDialog extends JDialog implements ActionListener {
   /**
    * Read once when the class loads, so every text choice in this class follows the locale Main
    * held at that moment.
    */
   private static final boolean useGerman = Main.germanLocale;
   private final JCheckBox germanTranslationBox;
   private final JCheckBox crossBox;
   private final JCheckBox battleMusicBox;
   private final JCheckBox singleDiscBox;
   private final JCheckBox japaneseVoicesBox;
   private final JCheckBox uncompressedBox;
   private final JLabel crossLabel;
   private final JLabel battleMusicLabel;
   private final JLabel singleDiscLabel;
   private final JLabel voicesLabel;
   private final JLabel sidequestLabel;
   private final JLabel uncompressedLabel;
   private final JLabel gameIdLabel;
   private final JPanel titlePanel;
   private final JPanel uncensorPanel;
   private final JPanel sidequestPanel;
   private final JPanel advancedPanel;
   private final JRadioButton originsRadio;
   private final JRadioButton kaitos2Radio;
   private final JRadioButton keepRadio;
   private final JRadioButton europeUnlockRadio;
   private final JRadioButton otherGameRadio;
   private final JButton applyButton;
   private final JButton cancelButton;
   private final JPanel buttonPanel;
   private final JPanel mainPanel;
   private final JPanel leftPanel;
   private final JPanel voicesPanel;
   private final JPanel gameIdPanel;
   private final JTextField gameIdField;
   private final JComboBox knownIdCombo;
   /**
    * Known titles sorted with Arrays.sort, including the blank entry built in the constructor;
    * shared by the combo box and by the Apply check that looks up a typed ID.
    */
   private final GameTitle[] knownGameIds;
   /**
    * True while the combo is disabled and showing the blank entry. The "other game" branch sets it
    * false, so the Keep and European branches reset the combo only when it may hold a real
    * selection.
    */
   private boolean comboIdle = true;

   PatchSelectionDialog(JFrame owner, boolean oneDiscOnly) {
      super(owner, useGerman?"Wähle die anzuwendenden Patches":"Select patches to apply", true);
      // The window's close button does nothing. Only Apply or Cancel end the modal wait.
      this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      this.setLayout(new BorderLayout());
      this.setSize(700, 450);
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Centers the window. On a 1920x1080 screen the 700x450 dialog lands at x = 960 - 350 = 610
      // and y = 540 - 225 = 315.
      this.setLocation(screenSize.width / 2 - this.getSize().width / 2, screenSize.height / 2 - this.getSize().height / 2);
      // If reading or inflating the resource throws before the array below is allocated, this
      // single slot stays, and the combo offers only the blank entry.
      GameTitle[] idList = new GameTitle[1];

      try {
         // The resource is read through the context class loader and zlib-inflated with
         // Disc.inflateZlib before it is decoded as UTF-8 text.
         byte[] data = Disc.inflateZlib(Main.readStream(Thread.currentThread().getContextClassLoader().getResourceAsStream("gc.bin")));
         String[] lines;
         // Lines are split on CRLF. The array gets one extra slot beyond the line count, to hold
         // the blank entry in slot 0.
         idList = new GameTitle[(lines = new String(data, StandardCharsets.UTF_8).split("\r\n")).length + 1];
         int k = 1;

         // Each known title is stored as "<game id>\t<name>"; slot 0 is reserved for the empty entry
         for(String current : lines) {
            if (current.contains("\t")) {
               String[] part = current.split("\t");
               // Only the first two tab-separated fields are used, the ID and then the display
               // name; any further fields are ignored.
               idList[k] = new GameTitle(part[0], part[1]);
               ++k;
            }
         }
      } catch (Exception ex) {
         // A failure here is only printed; the dialog still opens, with whatever entries were
         // filled in.
         ex.printStackTrace();
      }

      this.knownGameIds = idList;
      // Slot 0 is filled after loading and before sorting, so the blank entry is sorted together
      // with the real titles.
      this.knownGameIds[0] = new GameTitle("", "------");
      Arrays.sort(this.knownGameIds);
      this.germanTranslationBox = new JCheckBox(useGerman?"Deutsche Übersetzung von Lumaris/Kestrel v1.2":"German Translation by Lumaris/Kestrel v1.2");
      this.japaneseVoicesBox = new JCheckBox(useGerman?"Kranke Kinder in Sheliak: Japanische Sprachausgabe":"Sick kids in Sheliak: Japanese voices");
      this.crossBox = new JCheckBox(useGerman?"Kreuz in Wega-Baustelle":"Cross at Vega Building Site");
      this.battleMusicBox = new JCheckBox(useGerman?"Kampfmusik Chaostanz 2":"Battle BGM Chaotic Dance 2");
      this.singleDiscBox = new JCheckBox(useGerman?"Ganzes Spiel auf einer Disc":"Entire game on one disc");
      this.uncompressedBox = new JCheckBox(useGerman?"Alle Dateien unkomprimiert speichern":"Save all files uncompressed");
      this.voicesLabel = new JLabel(useGerman?"<html>Aktiviert die japanische Sprachausgabe für dieses Event, das in der amerikanischen Fassung ohne Sprachausgabe abläuft.</html>":"<html>Enables Japanese voices for this event, which doesn't have any voice acting in the American version.</html>");
      this.crossLabel = new JLabel(useGerman?"<html>Ersetzt den Metallblock, an den Sagi gebunden wird, durch ein Kreuz, wie im japanischen Original.</html>":"<html>Replaces the metal block to which Sagi is temporarily bound with a cross, matching the original Japanese version.</html>");
      this.battleMusicLabel = new JLabel(useGerman?"<html>Stellt die Originalfassung der Kampfmusik \"Chaostanz 2\" wieder her, deren Gesang in der amerikanischen Fassung zensiert wurde.</html>":"<html>Restores the original version of the battle BGM \"Chaotic Dance 2\", the lyrics of which have been censored for the American release.</html>");
      this.singleDiscLabel = new JLabel(useGerman?"<html>Erzeugt ein Disc-Image, welches das gesamte Spiel enthält. Kompatibel mit Dolphin <font color=\"#FF5E13\">und Wii/Wii U. (Besondere Version von Nintendont erforderlich!)</font></html>":"<html>Creates a single disc image containing the entire game. Compatible with Dolphin <font color=\"#FF5E13\">and Wii/Wii U. (Requires custom version of Nintendont!)</font></html>");
      this.uncompressedLabel = new JLabel(useGerman?"<html>Lässt alle Dateien im Image unkomprimiert.<br><font color=\"#FF0000\">Führt zu regelmäßigen Spielabstürzen. Nutze diese Option nur, um die unkomprimierten Dateien aus dem Image extrahieren zu können.</font></html>":"<html>Leaves all files in the created image uncompressed.<br><font color=\"#FF0000\">Causes game crashes at various points. Use this option only to obtain the uncompressed files from the image.</font></html>");
      this.sidequestLabel = new JLabel(useGerman?"<html>Normalerweise ist diese Sidequest nur verfügbar, wenn ein Speicherstand der <u>amerikanischen</u> Version von Baten Kaitos 1 vorhanden ist.</html>":"<html>Normally, this sidequest is enabled by the presence of a save file created by the <u>USA</u> version of Baten Kaitos 1.</html>");
      this.gameIdLabel = new JLabel("Game ID:");
      this.kaitos2Radio = new JRadioButton("<html>Baten Kaitos II: Die Schwingen des<br>Ursprungs und der Erbe der Götter</html>");
      this.originsRadio = new JRadioButton("Baten Kaitos Origins");
      this.keepRadio = new JRadioButton(useGerman?"So lassen":"Leave it that way");
      this.europeUnlockRadio = new JRadioButton(useGerman?"Durch europäische Version freischalten":"Unlock with European version");
      this.otherGameRadio = new JRadioButton(useGerman?"Durch anderes Spiel freischalten:":"Unlock with other game:");
      // The column hint of 1 is tiny; the field's width comes from the BorderLayout center of
      // gameIdPanel, not from its column count.
      this.gameIdField = new JTextField(1);
      // The combo wraps the sorted array itself, so its indexes line up with knownGameIds.
      this.knownIdCombo = new JComboBox(this.knownGameIds);
      // Derived from the dialog's own font at 10 points, so long title names fit across the panel.
      this.knownIdCombo.setFont(this.getFont().deriveFont(10.0F));
      this.gameIdField.setFont(new Font("Monospaced", Font.PLAIN, 12));
      // Each group makes its radios mutually exclusive: one for the game title, one for the
      // sidequest unlock.
      ButtonGroup titleGroup = new ButtonGroup();
      ButtonGroup sidequestGroup = new ButtonGroup();
      titleGroup.add(this.kaitos2Radio);
      titleGroup.add(this.originsRadio);
      sidequestGroup.add(this.keepRadio);
      sidequestGroup.add(this.europeUnlockRadio);
      sidequestGroup.add(this.otherGameRadio);
      this.titlePanel = new JPanel();
      this.sidequestPanel = new JPanel();
      this.uncensorPanel = new JPanel();
      this.advancedPanel = new JPanel();
      this.gameIdPanel = new JPanel();
      this.voicesPanel = new JPanel();
      this.leftPanel = new JPanel();
      this.mainPanel = new JPanel();
      this.titlePanel.setLayout(new BoxLayout(this.titlePanel, BoxLayout.Y_AXIS));
      this.sidequestPanel.setLayout(new BoxLayout(this.sidequestPanel, BoxLayout.Y_AXIS));
      this.uncensorPanel.setLayout(new BoxLayout(this.uncensorPanel, BoxLayout.Y_AXIS));
      this.advancedPanel.setLayout(new BoxLayout(this.advancedPanel, BoxLayout.Y_AXIS));
      this.voicesPanel.setLayout(new BoxLayout(this.voicesPanel, BoxLayout.Y_AXIS));
      this.gameIdPanel.setLayout(new BorderLayout());
      this.leftPanel.setLayout(new BorderLayout());
      // GridLayout fills row by row, so the panels added below sit as top left, top right, bottom
      // left, bottom right.
      this.mainPanel.setLayout(new GridLayout(2, 2));
      this.gameIdPanel.add(this.gameIdLabel, "West");
      this.gameIdPanel.add(this.gameIdField, "Center");
      this.gameIdPanel.add(this.knownIdCombo, "South");
      this.titlePanel.add(this.kaitos2Radio);
      this.titlePanel.add(this.originsRadio);
      this.uncensorPanel.add(this.crossBox);
      this.uncensorPanel.add(this.crossLabel);
      this.uncensorPanel.add(this.battleMusicBox);
      this.uncensorPanel.add(this.battleMusicLabel);
      this.sidequestPanel.add(this.sidequestLabel);
      this.sidequestPanel.add(this.keepRadio);
      this.sidequestPanel.add(this.europeUnlockRadio);
      this.sidequestPanel.add(this.otherGameRadio);
      this.sidequestPanel.add(this.gameIdPanel);
      this.advancedPanel.add(this.singleDiscBox);
      this.advancedPanel.add(this.singleDiscLabel);
      this.advancedPanel.add(this.uncompressedBox);
      this.advancedPanel.add(this.uncompressedLabel);
      this.voicesPanel.add(this.japaneseVoicesBox);
      this.voicesPanel.add(this.voicesLabel);
      this.leftPanel.add(this.germanTranslationBox, "North");
      this.leftPanel.add(this.titlePanel, "Center");
      this.leftPanel.add(this.voicesPanel, "South");
      this.mainPanel.add(this.leftPanel);
      this.mainPanel.add(this.sidequestPanel);
      this.mainPanel.add(this.uncensorPanel);
      this.mainPanel.add(this.advancedPanel);
      this.titlePanel.setBorder(BorderFactory.createTitledBorder(useGerman?"Titel des Spiels:":"Game title:"));
      this.sidequestPanel.setBorder(BorderFactory.createTitledBorder(useGerman?"Georgs Sidequest freischalten":"Unlock Georg's sidequest"));
      this.uncensorPanel.setBorder(BorderFactory.createTitledBorder(useGerman?"Zensur rückgängig machen:":"Uncensor:"));
      this.advancedPanel.setBorder(BorderFactory.createTitledBorder(useGerman?"Experten-Optionen:":"Advanced options:"));
      // A BoxLayout lines children up by their X alignment, so all sidequest children share
      // LEFT_ALIGNMENT to keep the label, the radios and the ID panel flush on one edge.
      this.sidequestLabel.setAlignmentX(LEFT_ALIGNMENT);
      this.keepRadio.setAlignmentX(LEFT_ALIGNMENT);
      this.europeUnlockRadio.setAlignmentX(LEFT_ALIGNMENT);
      this.otherGameRadio.setAlignmentX(LEFT_ALIGNMENT);
      this.gameIdPanel.setAlignmentX(LEFT_ALIGNMENT);
      // One border object is shared by all five description labels, indenting them 20 pixels under
      // their check boxes.
      EmptyBorder labelPadding = new EmptyBorder(4, 20, 4, 10);
      this.crossLabel.setBorder(labelPadding);
      this.uncompressedLabel.setBorder(labelPadding);
      this.singleDiscLabel.setBorder(labelPadding);
      this.voicesLabel.setBorder(labelPadding);
      this.battleMusicLabel.setBorder(labelPadding);
      // The ID controls start disabled; only the "other game" radio turns them on.
      this.gameIdLabel.setEnabled(false);
      this.gameIdField.setEnabled(false);
      this.knownIdCombo.setEnabled(false);
      this.applyButton = new JButton(useGerman?"Patches anwenden":"Apply Patches");
      this.cancelButton = new JButton(useGerman?"Abbrechen":"Cancel");
      this.buttonPanel = new JPanel();
      this.buttonPanel.setLayout(new GridLayout(1, 2));
      // With oneDiscOnly the single-disc option can't be chosen, and its listener is also left off
      // further down.
      if (oneDiscOnly) {
         this.singleDiscBox.setEnabled(false);
         this.singleDiscLabel.setEnabled(false);
      }

      this.add(this.mainPanel, "Center");
      this.applyButton.addActionListener(this);
      this.cancelButton.addActionListener(this);
      this.keepRadio.addActionListener(this);
      this.europeUnlockRadio.addActionListener(this);
      this.otherGameRadio.addActionListener(this);
      this.germanTranslationBox.addActionListener(this);
      this.knownIdCombo.addActionListener(this);
      if (!oneDiscOnly) {
         this.singleDiscBox.addActionListener(this);
      }

      this.uncompressedBox.addActionListener(this);
      // doClick, unlike setSelected, fires actionPerformed. In German the translation click
      // selects Kaitos II and enables the title radios, then the European click writes GKBPAF into
      // the field. The cross box has no listener, so setSelected is enough for it.
      if (useGerman) {
         this.germanTranslationBox.doClick();
         this.europeUnlockRadio.doClick();
         this.crossBox.setSelected(true);
      } else {
         // Without the translation the title stays fixed on Origins, and the Keep click puts
         // GKBEAF into the ID field.
         this.titlePanel.setEnabled(false);
         this.kaitos2Radio.setEnabled(false);
         this.originsRadio.setEnabled(false);
         this.originsRadio.setSelected(true);
         this.keepRadio.doClick();
      }

      // State 4: image not compatible with the patch, state 3: patch already applied
      if (PatchFile.languageState == 4) {
         this.germanTranslationBox.setText(useGerman?"Image nicht mit Übersetzung kompatibel":"Image not compatible with German translation");
         this.germanTranslationBox.setEnabled(false);
         // The translation box is cleared with setSelected, which fires no event, so the title
         // radios are disabled here by hand, mirroring the handler's unchecked branch.
         this.germanTranslationBox.setSelected(false);
         this.titlePanel.setEnabled(false);
         this.kaitos2Radio.setEnabled(false);
         this.originsRadio.setEnabled(false);
         // After this, neither title radio is selected, so kaitos2Radio.isSelected() passes false
         // to PatchOptions.
         this.originsRadio.setSelected(false);
         // Resets the sidequest choice to Keep, whatever the locale branch above picked.
         this.keepRadio.doClick();
      } else if (PatchFile.languageState == 3) {
         this.germanTranslationBox.setText(useGerman?"Übersetzungs-Patch v1.2 bereits angewendet":"German translation v1.2 already applied");
         this.germanTranslationBox.setEnabled(false);
         this.germanTranslationBox.setSelected(false);
         this.titlePanel.setEnabled(false);
         this.kaitos2Radio.setEnabled(false);
         this.originsRadio.setEnabled(false);
         this.originsRadio.setSelected(false);
         this.keepRadio.doClick();
      }

      // The music, cross and voices patches follow the same rule: state 4 or 3 replaces the
      // description, clears and disables the box, and greys out the label.
      if (PatchFile.musicState == 4) {
         this.battleMusicLabel.setText(useGerman?"Image nicht kompatibel":"Image not compatible");
         this.battleMusicBox.setEnabled(false);
         this.battleMusicBox.setSelected(false);
         this.battleMusicLabel.setEnabled(false);
      } else if (PatchFile.musicState == 3) {
         this.battleMusicLabel.setText(useGerman?"Patch bereits angewendet":"Patch already applied");
         this.battleMusicBox.setEnabled(false);
         this.battleMusicBox.setSelected(false);
         this.battleMusicLabel.setEnabled(false);
      }

      if (PatchFile.crossState == 4) {
         this.crossLabel.setText(useGerman?"Image nicht kompatibel":"Image not compatible");
         this.crossBox.setEnabled(false);
         this.crossBox.setSelected(false);
         this.crossLabel.setEnabled(false);
      } else if (PatchFile.crossState == 3) {
         this.crossLabel.setText(useGerman?"Patch bereits angewendet":"Patch already applied");
         this.crossBox.setEnabled(false);
         this.crossBox.setSelected(false);
         this.crossLabel.setEnabled(false);
      }

      if (PatchFile.voicesState == 4) {
         this.voicesLabel.setText(useGerman?"Image nicht kompatibel":"Image not compatible");
         this.japaneseVoicesBox.setEnabled(false);
         this.japaneseVoicesBox.setSelected(false);
         this.voicesLabel.setEnabled(false);
      } else if (PatchFile.voicesState == 3) {
         this.voicesLabel.setText(useGerman?"Patch bereits angewendet":"Patch already applied");
         this.japaneseVoicesBox.setEnabled(false);
         this.japaneseVoicesBox.setSelected(false);
         this.voicesLabel.setEnabled(false);
      }

      this.buttonPanel.add(this.applyButton);
      this.buttonPanel.add(this.cancelButton);
      this.add(this.buttonPanel, "South");
   }

   final PatchOptions showAndGetOptions() {
      // The dialog is modal, so this call blocks until actionPerformed hides it after Apply or
      // Cancel; every line below runs after the dialog has closed.
      this.setVisible(true);
      // Default ID, matching the text the Keep radio writes into the field.
      String gameId = "GKBEAF";
      if (this.europeUnlockRadio.isSelected()) {
         gameId = "GKBPAF";
      }

      // The length is counted in bytes of the platform charset, so the typed ID is used only when
      // it is six bytes long. Apply has already uppercased and checked it, so for example "gk4e01"
      // typed in arrives here as "GK4E01" and was refused there.
      if (this.otherGameRadio.isSelected() && this.gameIdField.getText().getBytes().length == 6) {
         gameId = this.gameIdField.getText();
      }

      // Argument order is translation, Kaitos II title, voices, cross, battle music, game ID
      // bytes, single disc, uncompressed. The ID bytes also use the platform default charset.
      return new PatchOptions(this.germanTranslationBox.isSelected(), this.kaitos2Radio.isSelected(), this.japaneseVoicesBox.isSelected(), this.crossBox.isSelected(), this.battleMusicBox.isSelected(), gameId.getBytes(), this.singleDiscBox.isSelected(), this.uncompressedBox.isSelected());
   }

   @Override
   public final void actionPerformed(ActionEvent e) {
      // Apply checks the ID only when "other game" is selected. Each early return below leaves the
      // dialog visible, so showAndGetOptions stays blocked until the user fixes the ID or cancels.
      if (e.getSource() == this.applyButton) {
         if (this.otherGameRadio.isSelected()) {
            // The uppercase text is written back into the field, so both the checks here and
            // showAndGetOptions read the same value; "gkbeaf" becomes "GKBEAF".
            this.gameIdField.setText(this.gameIdField.getText().toUpperCase());
            String gameId = this.gameIdField.getText();
            boolean foundMatch = false;
            boolean valid = gameId != null && gameId.length() == 6;

            // A game ID consists of six characters, each an uppercase letter or a digit
            if (valid) {
               for(char ch : gameId.toCharArray()) {
                  // Rejects anything below '0' or above 'Z', and the punctuation between '9' and
                  // 'A'. For example ':' (between '9' and 'A') fails, 'Q' passes, and lowercase
                  // letters fall above 'Z', though the uppercasing above has already converted
                  // them.
                  if ((ch < '0' || ch > 'Z') || ch > '9' && ch < 'A') {
                     valid = false;
                     break;
                  }
               }
            }

            if (!valid) {
               JOptionPane.showMessageDialog(null, useGerman?"Die eingegebene Game ID ist ungültig.":"You entered an invalid Game ID.", useGerman?"Fehler":"Error", JOptionPane.ERROR_MESSAGE);
               return;
            }

            // The one well-formed ID refused outright; it is the ID the message names as Baten
            // Kaitos Origins.
            if (gameId.equals("GK4E01")) {
               JOptionPane.showMessageDialog(null, useGerman?"Die Game ID von Baten Kaitos Origins kann nicht eingegeben werden.\nEs würde nicht funktionieren.":"The Game ID of Baten Kaitos Origins can't be used.\nIt wouldn't work as intended.", useGerman?"Fehler":"Error", JOptionPane.ERROR_MESSAGE);
               return;
            }

            // The fourth character is checked for 'J'. Answering No keeps the dialog open.
            if (gameId.charAt(3) == 'J' && JOptionPane.showConfirmDialog(null, useGerman?"Japanische Spiele können nicht dieselbe Memory Card verwenden wie westliche Spiele.\nTrotzdem eine japanische Game ID verwenden?":"Japanese games can't save to the same Memory Card as western games.\nDo you really want to use a Japanese Game ID?", useGerman?"Warnung":"Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION) {
               return;
            }

            // The loop doesn't stop at the first match. Selecting the match in the combo fires the
            // combo's action event, which writes the same code back into the field.
            for(GameTitle title : this.knownGameIds) {
               if (title.code.equals(gameId)) {
                  foundMatch = true;
                  this.knownIdCombo.setSelectedItem(title);
               }
            }

            // An ID that is well-formed but unknown can still be used after confirmation.
            // Answering No leaves the dialog open for correction.
            if (!foundMatch && JOptionPane.showConfirmDialog(null, useGerman?"Diese Game ID ist nicht in der Liste der bekannten Titel enthalten.\nDennoch verwenden?":"This Game ID is not in the list of known Game IDs.\nDo you want to use it regardless?", useGerman?"Warnung":"Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION) {
               return;
            }
         }

         // Hiding and disposing releases the modal setVisible in showAndGetOptions, which then
         // reads the controls.
         this.setVisible(false);
         this.dispose();
      } else {
         if (e.getSource() == this.cancelButton) {
            // Main.finish is called before the dialog is hidden, so it runs while the dialog is
            // still showing.
            Main.finish();
            this.setVisible(false);
            this.dispose();
            return;
         }

         if (e.getSource() == this.keepRadio) {
            // The combo is reset before the field is set, because resetting fires the combo branch
            // below, which writes the blank entry's code into the field; the fixed ID written next
            // must come last to stay in the field.
            if (!this.comboIdle) {
               this.knownIdCombo.setSelectedIndex(0);
            }

            this.comboIdle = true;
            this.gameIdField.setEnabled(false);
            this.gameIdLabel.setEnabled(false);
            // Keeps the field's text equal to the ID showAndGetOptions falls back to for this
            // choice.
            this.gameIdField.setText("GKBEAF");
            this.knownIdCombo.setEnabled(false);
         } else if (e.getSource() == this.europeUnlockRadio) {
            if (!this.comboIdle) {
               this.knownIdCombo.setSelectedIndex(0);
            }

            this.comboIdle = true;
            this.gameIdField.setEnabled(false);
            this.gameIdLabel.setEnabled(false);
            // Same order as the Keep branch, with the ID that showAndGetOptions picks when the
            // European radio is selected.
            this.gameIdField.setText("GKBPAF");
            this.knownIdCombo.setEnabled(false);
         } else if (e.getSource() == this.otherGameRadio) {
            this.gameIdField.setEnabled(true);
            this.gameIdLabel.setEnabled(true);
            // The field is cleared before the combo reset. After this branch the field holds the
            // blank entry's code until the user types or picks a title.
            this.gameIdField.setText("");
            this.knownIdCombo.setEnabled(true);
            this.knownIdCombo.setSelectedIndex(0);
            // From here on the Keep and European branches reset the combo when they are chosen.
            this.comboIdle = false;
         } else if (e.getSource() == this.germanTranslationBox) {
            // Unchecking the translation locks the title to Origins and moves a European unlock
            // back to Keep; a Keep or "other game" choice stays as it is.
            if (!this.germanTranslationBox.isSelected()) {
               this.originsRadio.setSelected(true);
               this.originsRadio.setEnabled(false);
               this.kaitos2Radio.setEnabled(false);
               this.titlePanel.setEnabled(false);
               if (this.europeUnlockRadio.isSelected()) {
                  this.keepRadio.doClick();
               }
            } else {
               // Checking it selects Kaitos II, unlocks both title radios, and moves Keep to the
               // European unlock; "other game" stays as it is.
               this.kaitos2Radio.setSelected(true);
               this.originsRadio.setEnabled(true);
               this.kaitos2Radio.setEnabled(true);
               this.titlePanel.setEnabled(true);
               if (this.keepRadio.isSelected()) {
                  this.europeUnlockRadio.doClick();
               }
            }
         } else if (e.getSource() == this.knownIdCombo) {
            // Copies the selected title's code into the field; picking the blank entry empties the
            // field.
            this.gameIdField.setText(((GameTitle)this.knownIdCombo.getSelectedItem()).code);
         } else if (e.getSource() == this.uncompressedBox && this.uncompressedBox.isSelected()) {
            // Only selecting the box triggers the confirmation. Answering No clears it again,
            // and clearing it never asks.
            if (JOptionPane.showConfirmDialog(null, useGerman?"Diese Option führt dazu, dass das erstellte Image unspielbar ist. Trotzdem auswählen?":"This option will make the resulting image unplayable. Select anyway?", useGerman?"Warnung":"Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION) {
               this.uncompressedBox.setSelected(false);
            }
         } else if (e.getSource() == this.singleDiscBox && this.singleDiscBox.isSelected() && !this.uncompressedBox.isSelected() && JOptionPane.showConfirmDialog(null, useGerman?"Das erstellte Image wird zu groß für eine GameCube-Disc sein. Um es auf Wii/Wii U zu spielen,\nist eine besondere Version von Nintendont erforderlich. Trotzdem auswählen?":"The resulting image will be too large for a GameCube disc. A custom version\nof Nintendont is required to play it on Wii/Wii U. Select anyway?", useGerman?"Warnung":"Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION) {
            this.singleDiscBox.setSelected(false);
         }
      }

   }
}
