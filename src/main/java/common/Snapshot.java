/*
 * Saves and restores a whole machine state as one snapshot file, and gives the snapshot chooser a
 * preview pane. Chips join through register, keyed by block name. Saving runs the machine until it
 * reports sync, has each flagged chip fill its module buffer, and packs a 37-byte header plus one
 * named block per chip into zsf.ss before the save dialog opens. Loading parses the chosen file,
 * then on the scheduler restores the SBUS block first and then every registered chip with a block,
 * between the pre- and post-load hooks.
 */
package common;

import files.FileFormat;
import files.FileLoader;
import files.ZSF;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import model.commodore64.C64Settings;
import model.vic20.VIC20Settings;

import ui.videoOut.RescaledImage;
import ui.videoOut.VideoDisplay;

public class Snapshot {
  public final FileLoader fileLoader;
  private final String name;
  /**
   * Write position in zsf.ss. createSnapshot resets it to 0, and after a full write it equals the
   * array length, because the size pass counts exactly the bytes that are later written.
   */
  private int ss_pos;
  public final ZSF zsf = new ZSF();
  /**
   * Chips by block name. Blocks are written in the HashMap's iteration order, but loading looks
   * each block up by name, so that order does not matter when restoring.
   */
  private final Map<String, IntegratedCircuit> chips = new HashMap<>();
  private final Scheduler scheduler;
  private final Microcomputer computer;

  public Snapshot(Microcomputer computer, Scheduler scheduler) {
    name = computer.getName();
    this.computer = computer;
    this.scheduler = scheduler;
    fileLoader = new FileLoader(new FileFormat[] {zsf},"snapshot", new File("./snapshot")){
      // Path of the file last previewed. It is reset to empty when the chooser has no selection,
      // so picking the same file again still refreshes the preview.
      private String lastSelected="";

      @Override
      public void save() {
        scheduler.executeCommand(scheduleSave,true);
      }

      @Override
      public void load() {
        // The file is read first so action_on_load finds the parsed chip blocks in
        // current_file_type; a cancelled dialog leaves no blocks.
        zsf.reset();
        super.load();
        scheduler.executeCommand(action_on_load,true);
      }

      // Runs on the scheduler. It captures the display, hands the screenshot to the computer and
      // builds the snapshot bytes, and only after that opens the save dialog. The file therefore
      // holds the state at this moment, not the state when the user confirms.
      private final Command scheduleSave=new Command() {
        @Override
        public void execute() {
          computer.display.capture();
          computer.setScreenshot(VideoDisplay.screenshot);
          Snapshot.this.createSnapshot();
          // The dialog runs on a thread of its own, so this command returns without waiting for
          // the user.
          new Thread(saveDialog, Snapshot.this.name + "Snapshot").start();
        }
      };
      final Runnable saveDialog = new Runnable() {
        @Override
        public void run() {
          saveFileChooser.popupFileSelector("Save","Save");
        }
      };


      @Override
      public JPanel createPanel(JFileChooser chooser) {
        RescaledImage image = new RescaledImage(400, 300);
        // A separate ZSF for previews that shadows the field, so browsing files leaves the
        // snapshot used by load untouched.
        ZSF zsf = new ZSF();
        JLabel screenshotLabel = new JLabel();

        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
          // A new TYPE_INT_RGB image is all zero, so this encodes a black 400x300 PNG that is
          // shown whenever there is no screenshot.
          ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "PNG", s);
        } catch (IOException e) {
          e.printStackTrace();
        }
        final byte[] blankCompressed = s.toByteArray();
        final ImageIcon blankImage = new ImageIcon(blankCompressed);
        JComponent panel = new JComponent() {
          private int y, height;

          @Override
          public void paintComponent(Graphics g) {
            super.paintComponent(g);
            FontMetrics fm = g.getFontMetrics();
            // The first baseline sits one line height down so the top row is not cut off. Each
            // updateText call then moves down one line, with the label at x 0 and the value at x
            // 120.
            height = y = fm.getHeight();
            updateText(g, "Header:", zsf.header);
            updateText(g, "Snapshot Version:", zsf.VMAJOR == 0 ? "-.-" : (zsf.VMAJOR + "." + zsf.VMINOR));
            updateText(g, "Machine Name:", zsf.MODULENAME);
          }

          private void updateText(Graphics g, String column1, String column2) {
            g.drawString(column1, 0, y);
            g.drawString(column2, 120, y);
            y += height;
          }

          @Override
          public Dimension getPreferredSize() {
            return new Dimension(350, 200);
          }

          @Override
          public Dimension getMinimumSize() {
            return getPreferredSize();
          }
        };
        chooser.addPropertyChangeListener(new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
              @Override
              protected Void doInBackground() {
                // A null selection stays null here rather than becoming the string "null", so a
                // cleared chooser is skipped and handled in done.
                String f = Objects.toString(chooser.getSelectedFile(), null);
                if (f != null && !f.equals(lastSelected)) {
                  lastSelected = f;
                  if (openFileChooser.dialogBox.isVisible()) {
                    zsf.reset();
                    zsf.read(FileLoader.readFileBytes(chooser.getSelectedFile()));
                    byte[] screenshot = null;
                    if (zsf.modules.containsKey("SETTINGS")) {
                      // The screenshot comes from the SETTINGS block, read by the reader that
                      // matches the machine name: C64 and C128 share one reader and VIC20 has its
                      // own. Any other name, or a file with no SETTINGS block, shows the blank
                      // image.
                      switch (zsf.MODULENAME) {
                        case "C64", "C128" -> {
                          screenshot = C64Settings.getSnapshotScreenshot(zsf.modules.get("SETTINGS"));
                        }
                        case "VIC20" -> {
                          screenshot = VIC20Settings.getSnapshotScreenshot(zsf.modules.get("SETTINGS"));
                        }
                      }
                    }
                    if (screenshot != null) {
                      BufferedImage source = null;
                      try {
                        source = ImageIO.read(new ByteArrayInputStream(screenshot));
                        // ImageIO.read returns null when no reader fits. Throwing sends that case
                        // to the catch with source still null, so the blank image is used.
                        if (source == null) throw new IOException("no reader for the screenshot");
                        // The DataBufferInt cast below needs an int-packed raster, so any other
                        // image type is first drawn onto a TYPE_INT_RGB copy.
                        if (source.getType() != BufferedImage.TYPE_INT_RGB) {
                          BufferedImage dest = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
                          dest.createGraphics().drawImage(source, 0, 0, null);
                          source = dest;
                        }
                        DataBufferInt dataBuffer = (DataBufferInt) source.getRaster().getDataBuffer();
                        final int[] data = dataBuffer.getData();
                        image.setSourceImage(source.getWidth(), source.getHeight(), data, data.length);
                        image.setSize(400, 300);
                        image.render();
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                      screenshotLabel.setIcon(source == null ? blankImage : new ImageIcon(image.getProcessedImage()));
                    } else
                      screenshotLabel.setIcon(blankImage);

                    panel.repaint();
                  }
                }
                return null;
              }

              @Override
              protected void done() {
                super.done();
                // When the selection has been cleared, the pane goes back to the blank image and
                // the text columns show the reset ZSF.
                if (chooser.getSelectedFile() == null) {
                  lastSelected = "";
                  screenshotLabel.setIcon(blankImage);
                  zsf.reset();
                  panel.repaint();
                }
              }
            };
            worker.execute();
          }
        });
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 2;
        c.weightx = 0;
        c.weighty = 1;
        c.gridheight = 1;
        JPanel diskPreview = new JPanel(new GridLayout(2, 1));
        JPanel preview = new JPanel(new FlowLayout(FlowLayout.LEADING));
        preview.setBorder(BorderFactory.createTitledBorder("Preview"));
        screenshotLabel.setIcon(blankImage);
        preview.add(screenshotLabel);
        diskPreview.add(preview);
        diskPreview.add(panel);
        JPanel box = super.createPanel(chooser);
        box.add(diskPreview, c);
        return box;
      }
    };

  }

  private final Command action_on_load =new Command() {
    @Override
    public void execute() {
      // Restores from the format the loader last parsed; load fills it before scheduling this
      // command.
      restoreAll(fileLoader.current_file_type);
    }
  };

  public void restoreAll(FileFormat type) {
    // no modules (no snapshot read): the machine is left as it is
    if (type.modules.isEmpty()) return;
    preLoadSnapshot();
    // The bus first: it puts in drive 8's saved model, which registers that model's chips before
    // the loop below restores them (and adds none to the map while the loop walks it).
    IntegratedCircuit bus = chips.get("SBUS");
    if (bus != null && type.modules.containsKey("SBUS")) {
      bus.module.snapshot = type.modules.get("SBUS");
      bus.restore();
    }
    for (Map.Entry<String, IntegratedCircuit> entry : chips.entrySet()) {
      String t = entry.getKey();
      // Registered chips with no block in the file keep their current state, and blocks with no
      // registered chip are ignored.
      if (type.modules.containsKey(t)) {
        chips.get(t).module.snapshot = type.modules.get(t);
        chips.get(t).restore();
        System.out.println(t+" Restored");
      }
    }
    // The clocks are updated last, once the chips hold their restored state.
    postLoadSnapshot();
    scheduler.updateClocks();
  }

  /**
   * Restores one chip from the zsf field rather than from the loader's parsed format. With no
   * block of that name, the chip is left unchanged.
   */
  public void restoreModule(IntegratedCircuit chip,String moduleName){
      if (zsf.modules.containsKey(moduleName)) {
        chip.module.snapshot = zsf.modules.get(moduleName);
        chip.restore();
      }
  }

  protected void preLoadSnapshot() {}

  protected void postLoadSnapshot() {}

  /**
   * Marks the chip for saving. Registering a second chip under the same name replaces the first.
   */
  public void register(String chipName, IntegratedCircuit chip) {
    chip.includeInSnapshot = true;
    chips.put(chipName, chip);
  }

  public void createSnapshot() {
    ss_pos = 0;
    if (stable()) {// run the machine until it reports a synchronised state
      // Fixed header: 19 bytes of title, 2 single bytes and 16 bytes of machine name make 37.
      int snapshot_size = 37;

      //calculate the snapshot size
      for (Map.Entry<String, IntegratedCircuit> entry : chips.entrySet()) {
        if (entry.getValue().includeInSnapshot) {
          // save fills the chip's module.snapshot. The write loop below reads the same arrays, so
          // the size counted here matches what is written.
          entry.getValue().save();
          snapshot_size += (entry.getValue().module.snapshot.length + 22);
        }
      }
      zsf.ss = new byte[snapshot_size];
      System.out.println("Snapshot_size="+snapshot_size);
      String fileHeader = "Z64K Snapshot File";
      // The title has 18 characters, so padding to 19 leaves one zero byte after it. Longer
      // strings passed to pad_string are cut to n.
      pad_string(fileHeader , 19);
      write_ss(3);
      write_ss(0);
      pad_string(name.toUpperCase(), 16);

      for (Map.Entry<String, IntegratedCircuit> entry : chips.entrySet()) {
        if (entry.getValue().includeInSnapshot) {
          pad_string(entry.getKey(), 16);
          write_ss(0);
          write_ss(0);
          int[] ss_data = entry.getValue().module.snapshot;
          // The length field counts the whole block with its 22 header bytes (16 name, 2 zero, 4
          // length). For example, a chip saving 100 values stores 122, written little-endian as
          // 0x7A, 0, 0, 0.
          write_dword(ss_data.length + 22);
          for (int d : ss_data) {
            write_ss(d);
          }
        }
      }
    }
  }

  private void pad_string(String s, int n) {
    for (int i = 0; i < n; i++) {
      write_ss(i < s.length() ? s.charAt(i) : 0);
    }
  }

  private void write_ss(int s) {
    // Only the low 8 bits of each value reach the file, so a value of 0x1FF is written as 0xFF.
    zsf.ss[ss_pos++] = (byte) s;
  }

  private void write_dword(int d) {
    for (int i = 0; i < 4; i++) {
      write_ss(d & 0xff);
      d >>= 8;
    }
  }

  public boolean stable() {
    for (int sync_count = 0; sync_count < 2000; sync_count++) {
      if (computer.sync()) {
        System.out.println("SYNC COUNT=" + sync_count);
        return true;
      }
      scheduler.clock_cycle.execute();
    }
    System.out.println("Unstable!!!");
    // Steps at most 2000 clock cycles waiting for sync, and returns true in this case too, so
    // createSnapshot goes ahead even without sync.
    return true;
  }
}
