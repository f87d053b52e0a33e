/*
 * Base for sound chips. Each emulated cycle steps the chip and a fractional sample counter, and
 * each time the counter passes 1.0, getwaveform (empty here) makes the next sample. audioOut
 * passes the byte buffer to a 176400 Hz, 16-bit signed big-endian Java Sound line.
 */
package common;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class SoundChip extends IntegratedCircuit {
 protected final int idleCountTrigger;
 boolean enabled = true;
 private SourceDataLine m_sourceLine;
 private final ClockCycle disableSound = new ClockCycle();
 protected ClockCycle soundON = new ClockCycle() {
  @Override
  public void execute() {
   SoundChip.this.clockCycle();
   sample += sidsampleincrement;
   if (sample > 1.0) {
    sample -= 1.0;
    getwaveform();
   }
  }
 };
 public double masterVolume = 1;
 protected boolean ON = true;
 protected double sample;
 protected double sidsampleincrement;
 protected final double samplerate;
 private final double stereo_sample_rate;
 protected final byte[] buffer;
 protected final int DEFAULT_INTERNAL_BUFSIZ;
 protected final MasterClock clock;
 protected int index;

 protected SoundChip(MasterClock clock, boolean stereo){
  this.clock=clock;
  int depth = 4;
  // 1100 × channels × 4 gives 4400 bytes for mono and 8800 for stereo.
  DEFAULT_INTERNAL_BUFSIZ = 1100 * (stereo ? 2 : 1) * depth;
  buffer = new byte[DEFAULT_INTERNAL_BUFSIZ];
  samplerate=176400.0;
  idleCountTrigger=44100;
  stereo_sample_rate = samplerate * (stereo ? 2 : 1);
  AudioFormat format = new AudioFormat((int) samplerate, 16, stereo ? 2 : 1, true, true);
  DataLine.Info sourceInfo = new DataLine.Info(SourceDataLine.class, format);
  try {
   m_sourceLine = (SourceDataLine) AudioSystem.getLine(sourceInfo);
   m_sourceLine.open(format);
   m_sourceLine.start();
  } catch (LineUnavailableException | IllegalArgumentException e) {
   // Without a line the chip stays disabled, and the machine runs silent.
   e.printStackTrace();
   enabled = false;
  }
  clockCycle = soundON;
 }

 public void set_sample_rate() {
  // Must be called after the clock rate is set; until then the increment is 0 and no sample is
  // ever made. At 1000000 cycles per second the increment is 0.1764, which is about one sample
  // every 5.7 cycles.
  sidsampleincrement = samplerate / clock.cycles_per_second;
 }

 public void start(boolean start) {
  if (ON == start) return;
  ON = start;
  if (!enabled) return;
  if (ON) m_sourceLine.start();
  else {
   m_sourceLine.flush();
   m_sourceLine.stop();
  }
 }

 protected void clockCycle(){
 }

 public void generate() {
 }

 protected void getwaveform() {
 }

 protected void audioOut() {
  // The buffer is sent once more than half of it is filled, which is over 2200 bytes for mono.
  // When the line is stopped or disabled the bytes are dropped, but index still resets.
  if (index > (DEFAULT_INTERNAL_BUFSIZ >> 1)) {
   if (ON && enabled) m_sourceLine.write(buffer, 0, index);
   index = 0;
  }
 }

 public int get_latency() {
  // Bytes still queued in the line, two to a sample, converted to milliseconds.
  return (int) ((m_sourceLine.getBufferSize() - m_sourceLine.available()) * 1000 / (stereo_sample_rate * 2));
 }

 public void enable(boolean set) {
  if (set == enabled || m_sourceLine == null || !m_sourceLine.isOpen()) return;
  if (set) {
   enabled = true;
   if (ON) {
    // ON is cleared first so that start(true) gets past its early return and restarts the line.
    ON = false;
    start(true);
   }
  }else{
   if (ON) {
    start(false);
    // ON is set back after stopping the line, so enabling sound again resumes playback.
    ON = true;
   }
   enabled = false;
  }
  clockCycle = set?soundON:disableSound;
 }
}
