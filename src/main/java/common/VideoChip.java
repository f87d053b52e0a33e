/*
 * Base for video chips: holds the beam position, pixel buffer and palettes, plus an inner model
 * that turns line and cycle counts into display geometry. The dot clock over the pixels per line
 * gives the line rate, which picks the nearest video standard. That standard's pixel clock sets
 * the pixel aspect used to size the visible area for the chosen border type. paintScreen runs at
 * each vertical sync.
 */
package common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import ui.videoOut.Palette;
import ui.videoOut.VideoDisplay;

public class VideoChip extends IntegratedCircuit{
  public boolean validSync;
  public boolean allowDynamicResize =false;
  private BorderType borderType = BorderType.CUSTOM;
  public boolean interlace_on;
  public boolean switch_model;
  public int model_number;
  public boolean active;
  public PLA memory;
  private int frame;
  public int current_palette = 0, border_mode =0;
  public int pos;
  public boolean display_this_frame=true;
  public int[] pixels;
  public int raster;
  public Palette[] palettes;
  public Video_chip_model model;
  public VideoDisplay videoOut;
  private final MasterClock clock;
  public Palette currentPalette;

  public String[] get_palette_labels(){
    String[] r = new String[palettes.length];
    for(int i=0;i<r.length;i++)r[i]=palettes[i].name;
    return r;
  }

  /**
   * Values 0 to 3 pick a border type. Any other value is stored in border_mode but leaves the
   * border type unchanged.
   */
  public void setMode(int mode){
    border_mode =mode;
    switch(mode){
      case 0: borderType=BorderType.CUSTOM; break;
      case 1: borderType=BorderType.STANDARD; break;
      case 2: borderType=BorderType.FULL; break;
      case 3: borderType=BorderType.DEBUG; break;
    }
  }

  public enum BorderType{
    STANDARD,FULL,DEBUG,CUSTOM
  }

  public int hSyncOffset(){
    // With the default dot clock of 7881984 this is 12.81, rounded to 13.
    return (int) ((model.getDotClock()/615386.6)+0.5);
  }

  public class Video_chip_model{
    public final int cycles_per_line;
    public final int lines_per_screen;
    public final int pixels_per_cycle;

    public Video_chip_model(int lines_per_screen, int cycles_per_line, int pixels_per_cycle){
      this.cycles_per_line=cycles_per_line;
      this.lines_per_screen=lines_per_screen;
      this.pixels_per_cycle=pixels_per_cycle;
    }

    /**
     * Returns {first x, width, first y, height}. For STANDARD, the 270 lines are centred within
     * the 284 full lines: first y = 15 + (284 − 270) / 2 = 22.
     */
    public int[] get_screen_dimensions() {
      int Y;
      int sx;
      switch(borderType){
        case STANDARD: Y = standardVisibleY();
          sx = (int) Math.round(startOfVisibleSB());
          return new int[]{sx, visibleX(Y), vBlankEnd() + ((fullVisibleY()-Y)/2), Y};
        case FULL: Y = fullVisibleY();
          sx = (int) Math.round(startOfVisible());
          return new int[]{sx, visibleX(Y), vBlankEnd() + ((fullVisibleY()-Y)/2), Y};
        case DEBUG: return new int[]{0,totalX(),0,totalY()};
        case CUSTOM: return customScreenDimensions();
      }
      return default_screen();
    }
    public int[] customScreenDimensions(){
      return default_screen();
    }

    public int[] screen_ratio() {
      return new int[]{1, 1};
    }

    public int[][] getColors() {
      return palettes[current_palette].processed_rgb;
    }

    protected int[] default_screen() {
      return new int[]{94, 389, 7, 270};
    }

    public int get_frequency() {
      return getDotClock()/pixels_per_cycle;
    }

    public void init() {
    }

    public int getDotClock() {
      return  7881984;
    }

    double getHorizontalFrequency() {
      // With the defaults, 7881984 / (8 × 63 = 504) = 15638.9, which is within 60 of PAL's 15625.
      // Dividing by 312 lines gives about 50.1 per frame.
      return getDotClock()/(totalX()*1.0);
    }

    double getVerticalFrequency() {
      return getHorizontalFrequency()/(totalY()*1.0);
    }

    double getPixelRatio(){
      VideoStandard v=getDisplayType();
      // For PAL without interlace: 14750000 / 2 / 7881984 = 0.9357, divided by 15625 / 15638.9,
      // gives about 0.9365.
      return v.pixelClock/(interlace_on?1.0:2.0)/getDotClock()/(v.hFreq/getHorizontalFrequency());
    }

    public int totalY(){return lines_per_screen;}

    int totalX(){
      return pixels_per_cycle* cycles_per_line;
    }

    int visibleX(int Y){// estimate visible pixels per line
      // Width of a 4:3 area Y lines high at that pixel ratio: 270 × 4 / (0.9365 × 3) = 384.4, cut
      // to 384. The width is doubled with interlace.
      return (int)(((Y*4)/(getPixelRatio()*3)))*(interlace_on?2:1);
    }

    public int fullVisibleY(){
      return 284;
    }

    public int standardVisibleY(){
      return 270;
    }

    public int vBlankStart(){
      return 300;
    }

    public int vBlankEnd(){
      return  15;
    }

    double startOfVisible(){
     VideoStandard v=getDisplayType();
     // For PAL, 1000000 / 15625 = 64, so 1.5 + 504 × 9.5 / 64 = 76.3.
     return 1.5+((totalX()*9.5)/(1000000/v.hFreq));
    }

    double startOfVisibleSB(){
      // 76.3 + 2.25 × 8 = 94.3, which rounds to 94, the same as default_screen's first x.
      return startOfVisible()+(2.25*pixels_per_cycle);
    }

    public double startOfVisibleNTSC(){
      return 1.5+((totalX()*8.5)/(63.555));
    }

    public int startFramePos(){
      // With the defaults: 15 − 300 = −285, plus 312 is 27, halved to 13, plus 300 is 313. That is
      // over 63, so 312 is taken off, giving 1.
      int pos=vBlankEnd()-vBlankStart();
      if(pos<0)pos+=lines_per_screen;
      //Calculate std sync position
      pos/=2;
      pos+=vBlankStart();
      if(pos>cycles_per_line)pos-=lines_per_screen;
      return pos;
    }

  }

  private enum VideoStandard{
    PAL(15625, 14750000), NTSC(15734.265734265737, 12272727), VGA(31250, 14750000),UNKNOWN(15625, 14750000);
    final double hFreq;// horizontal refresh frequency
    final int pixelClock;// clock crystal frequency
    VideoStandard(double hFreq,int pixelClock){
      this.hFreq=hFreq;
      this.pixelClock=pixelClock;
    }
  }

  public String detectDisplayType(){
    double hFreq=model.getHorizontalFrequency();// Horizontal frequency
    // Standards are tried in declared order within a ±60 window, so PAL matches before UNKNOWN,
    // which has the same rate.
    for(VideoStandard standard : VideoStandard.values()) if (hFreq > standard.hFreq - 60 && hFreq < standard.hFreq + 60) return standard.name();
    return "Unknown Video Type";
  }

  private VideoStandard getDisplayType(){
    double hFreq=model.getHorizontalFrequency();// Horizontal frequency
    for(VideoStandard standard : VideoStandard.values()) if (hFreq > standard.hFreq - 60 && hFreq < standard.hFreq + 60) return standard;
    return VideoStandard.UNKNOWN;
  }


  public class Simple_Color{
    public int value;
  }

  public void paintScreen(boolean syncLost ) {
    pixels = videoOut.videoSignal.vSync(syncLost);// Vsync
    pos=0;
    frame++;
    // A switch requested by set_model takes effect here at vertical sync, and that frame is not
    // refreshed. After a refresh, Scheduler.limit_speed decides whether the next frame is shown.
    if(switch_model){
      switch_model=false;
      switch_model();
    }else if(active) {
      videoOut.refresh(display_this_frame);
      display_this_frame = Scheduler.limit_speed;
    }
  }

  protected void switch_model(){
    switch_model=false;
  }

  private int lastpos;
  public String frames(){
    int framecount=frame;
    frame=0;
    // Beam position in thousandths of a frame. With 504 × 312 = 157248 pixels per frame, pos 78624
    // gives 500.
    int current_pos=(pos*1000/(model.pixels_per_cycle*model.cycles_per_line*model.lines_per_screen));
    int displaypos=current_pos-lastpos;
    // If the beam is behind its last position, one counted frame becomes a fraction. For example,
    // last 700 and now 200 gives 500 and one frame fewer, so 50 frames read as " 49.500Hz".
    if(displaypos<0){
      displaypos+=1000;
      framecount--;
    }
    lastpos=current_pos;
    String dPos;
    if(displaypos<10)dPos="00"+displaypos;
    else if(displaypos<100)dPos="0"+displaypos;
    else dPos =""+displaypos;
    return " "+framecount + "." + dPos +"Hz";
  }

  public int getcycle() {
    return 0;
  }

  protected VideoChip(String[] palettes, MasterClock clock){
    this.clock = clock;
    // One palette per name, read from assets/palette/<get_name()>/<name>.vpl on the class path,
    // plus a final "Custom" slot of 16 zero entries.
    this.palettes = new Palette[palettes.length + 1];
    for (int i = 0; i < palettes.length; i++)this.palettes[i] = new Palette(palettes[i], read_palette("assets/palette/" + get_name() + "/" + palettes[i] + ".vpl"), 2.2);
    currentPalette = this.palettes[current_palette = 0];
    this.palettes[this.palettes.length-1] = new Palette("Custom", new int[16][4], 2.2);
  }

  private int[][] read_palette(String filename) {
    int[][] palette = new int[16][4];
    byte[] data = get_bytes(getClass().getClassLoader().getResourceAsStream(filename));
    String filecontents = new String(data, Charset.defaultCharset());
    String[] lines = filecontents.split("\n");

    int color_number = 0;

    for (String l : lines) {
      String line = l.trim();
      // Blank lines and lines starting with # are skipped, and every other line needs four hex
      // fields. A wrong field count stops reading and a non-hex field returns at once; in both
      // cases the remaining colours stay zero.
      if (line.length() <= 0 || line.charAt(0) == '#') continue;
      String[] rgb = line.split("\\s+");
      if (rgb.length != 4) {
        System.out.println("invalid file structure");
        break;
      }
      for (int c = 0; c < 4; c++) {
        String colorcomponent = rgb[c];
        if (!colorcomponent.matches("[0-9a-fA-F]+")) {
          System.out.println("invalid entry :"+colorcomponent);
          return palette;
        }
        palette[color_number][c] = Integer.parseInt(colorcomponent, 16);
      }
      color_number++;
    }
    return palette;
  }

  private static byte[] get_bytes(InputStream input) {
  // Reads in 8 KB chunks. On an IOException, the bytes read so far are returned.
  byte[] data = new byte[8192];
  ByteArrayOutputStream output = new ByteArrayOutputStream();
  try {
   int bytesread;
   while ((bytesread = input.read(data)) != -1) {
   output.write(data, 0, bytesread);
   }
   input.close();
  } catch (IOException e) {
   e.printStackTrace();
  }
   return output.toByteArray();
  }

  public void resetColors(){}

  public void set_model(int model_number) {
  this.model_number=model_number;
   switch_model=true;
  }

  public String getScreenCharacters(){
   return"";
  }

  protected VideoChip(MasterClock clock) {
   this.clock = clock;
   // Default timing is 312 lines, 63 cycles per line and 8 pixels per cycle. This constructor
   // loads no palettes.
   model = new Video_chip_model(312, 63, 8);
  }

  protected char cbmToAscii(int code) {
    // Screen codes 1 to 26 become a to z. 27 to 31 become [ to _, so 27 gives '['. 32 to 90,
    // except 64, keep their own code. 64, and anything above 90, gives '.'.
    if (code == 0) return '@';
    if (code <= 26) return (char) ('a' + ((code) - 1));// letters
    if (code <= 31) return (char) ('@' + code);
    if (code <= 90 && code != 64) return (char) code;
    return '.';
  }

  public boolean allowCustomBorderSize(){
    return true;
  }
}
