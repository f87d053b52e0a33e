package mos;

import common.Command;
import common.IO;
import common.Input;
import common.InputDevice;
import common.IntegratedCircuit;

/**
 * This class implements the CIA (Complex Interface Adapter) as used in both
 * MOS6526 and MOS8520.
 *
 */
public class MOS6526 extends IntegratedCircuit {

   private int SDR_buffer;
   private int read_bits;
   private boolean set_ICR_MSB;
   private int read_ICR;
   private boolean ICR_delay;

   /**
    * Set this flag for MOS 8520.
    */
   public boolean newCIA=true;
   
   
   private boolean countA;
   private boolean countCNT;   
   private boolean IRQDelay;
   private boolean triggerIRQ;
   private boolean IRQNextCycle;
   private boolean updateIRQ;   
   private final int IRQNumber;
   private int ICR;
   private int IMR;
   private final CIATimer TA;
   private final CIATimer TB;
   public final TOD tod;
   private final Input IRQ;

   /**
    * Clock cycle skeleton used when the flag line is disabled.
    */
   private final ClockCycle flagOFF;

   private final IO_TTL2[] ports;
   public final IO_TTL2 PA;
   public final IO_TTL2 PB;

   private int SDR;   
   /**
    * Counts down by one per timer A underflow while shifting out; odd counts shift the buffer and
    * raise CNT, even counts put the next bit on SP and drop CNT.
    */
   private int SDRbits; // 17 .. Write shift register -> 16 read shift register -> 0

   private boolean SDRloaded;

   public final Input flag=new Input();

   /**
    * CNT edges drive timer B counting in mode 0x61, clock data out through cnt_out in output mode,
    * and shift a bit in on each rising edge in input mode.
    */
   public final IO_PIN CNT=new IO_PIN() {     
      @Override
      protected void setState(boolean state) {
         // Only real level changes are handled, so repeated calls with the same state have no
         // effect.
         if(trigger^state){
            trigger=state;
            if((TB.CR&0x61)==0x61)
               countA=!CNT.trigger;
            if(SPMODE)
               cnt_out.execute();
            else if(state){ //input mode: shift in when CNT goes high
               if(SP.trigger)
                  SDR_buffer|=1;
               // After eight rising edges the assembled byte becomes SDR and the serial interrupt
               // (bit 3, value 8) is raised; the counters restart at zero.
               if(++read_bits==8){
                  triggerIRQ(8);
                  SDR=SDR_buffer&0xff;
                  read_bits=SDR_buffer=0;
               }
               // The shift comes after the store, so the next bit always lands in bit 0 of an
               // empty buffer.
               SDR_buffer<<=1;
            }
         }
      }
   };

   public final IO_PIN SP=new IO_PIN() {
      @Override
      protected void setState(boolean state) {       
         if(trigger^state){
            trigger=state;
            if(SPMODE)
               sp_out.execute();
         }
      }
   };

   public Command cnt_out=nullCommand;

   public Command sp_out=nullCommand;
   
   private boolean SPMODE;
   private final String name;

   private ClockCycle flagON;

   /**
    * This <code>Command</code> is activated after writing to port B.
    * It enables connection of additional hardware to the port.
    */
   public Command PC = nullCommand;

   /**
    * This <code>Command</code> is activated after writing to port A.
    */
   public Command PAActionOnWrite = nullCommand;
   
   /**
    * Creates new MOS6526 object that is connected to the specified IRQ
    * <code>Input</code>.
    *
    * @param IRQ_input IRQ input to connect the CIA to
    * @param name name used in diagnostic output
    */
   public MOS6526(Input IRQ_input,String name) {
      this.name=name;

      PA=new IO_TTL2(){
         @Override
	 public void write(int value) {
	    output=value;
            PAActionOnWrite.execute();
	 }         
      };

      PB=new IO_TTL2(){
         @Override
	 public int read() {
	    // Bits selected by forceMask show the timer-driven force value instead of the normal port
	    // value.
	    return super.read()&~PB.forceMask|PB.force&PB.forceMask;
         }
      }; 
      
      TA=new CIATimer(64);
      TB=new TimerB();
      tod=new TOD();
      IRQ=IRQ_input;
      ports=new IO_TTL2[2];
      ports[0]=PA;
      ports[1]=PB;
      connectdevice(new InputDevice());
      IRQNumber=IRQ_input.getStateNumber();
      // Without a flag command, each cycle advances timer A and then timer B, and updates the IRQ
      // line only while an interrupt change is pending.
      clockCycle=flagOFF=new ClockCycle(){
	 @Override
	 public void execute() {
            TA.cycle();
            TB.cycle();
	    if(updateIRQ)
	       interrupt();
	 }	 
      };
      
      // Only a change of the flag input to the true state raises the flag interrupt (bit 4, value
      // 16).
      flag.state_change=new Command() {
	 @Override
	 public void execute() {
	    if(flag.trigger)
	       triggerIRQ(16);
	 }
      };
   }

   /**
    * Enables or disables usage of the flag pin available in some CIA devices.
    *
    * @param state flag pin usage enabled or disabled
    */
   public void enableFlag(boolean state) {
      // If connectToFlag has not been called, flagON is null and enabling the flag leaves no clock
      // cycle handler.
      clockCycle=state?flagON:flagOFF;
   }

   /**
    * Connects specified <code>Command</code>, which will be run on each clock
    * cycle before the timers while the flag pin is enabled.
    * 
    * @param flag command run on each clock cycle
    */
   public void connectToFlag(final Command flag) {
      // Same order as flagOFF, except that the flag command runs first in each cycle.
      flagON=new ClockCycle(){
	 @Override
	 public void execute() {
	    flag.execute();
            TA.cycle();
            TB.cycle();
	    if(updateIRQ)
	       interrupt();
	 }	 
      };
   }
   
   /**
    * Connects two bytes (ports) of the specified InputDevice to CIA devices
    * peripherial ports.
    *
    * @param device peripherial devices connected to CIA's ports
    */
   public void connectdevice(InputDevice device) {
      this.device=device;
      device.port=ports;
   }

   private InputDevice device;   

   /**
    * Reads the value of specified CIA register.
    *
    * @param n specifies the register of CIA which value will be read
    * @return the value stored in the register
    */
   public int getByte(int n) {
      switch(n&0xf) {
	 case 0:
            // Port A reads the connected device value ANDed with the second device's value on the
            // port.
            return device.port0()&PA.device2.value;
	 case 1:
            // Uses the same forced-bit overlay as PB.read.
            return device.port1()&~PB.forceMask|PB.force&PB.forceMask;
	 case 2:
	    return PA.mask;
	 case 3:
	    return PB.mask;
	 case 4:
	    return (TA.value&0xff);
	 case 5:
	    return (TA.value>>8);
	 case 6:
	    return (TB.value&0xff);
	 case 7:
	    return (TB.value>>8);
	 case 8:
	    return tod.read.getDsec();
	 case 9:
	    return tod.read.get(1);
	 case 10:
	    return tod.read.get(2);
	 case 11:
            return tod.read.getHour();
	 case 12:
	    return SDR;
	 case 13:
            // A normal read captures ICR and the pending IRQ state. During the delay after a
            // previous read, the old value is kept, and on the older chip only bits still set in
            // ICR survive.
            if(!ICR_delay){
               set_ICR_MSB=triggerIRQ;//MOS6525 fills MSB with actual IRQ state!               
               triggerIRQ=false;
               read_ICR=ICR;
            }
            else if(!newCIA){
               //on MOS650, the ICR MSB is set if the IRQ was triggered at the same time when reading ICR
               triggerIRQ=false;                  
               read_ICR&=ICR|0x80;
               if(set_ICR_MSB)
                  read_ICR|=0x80;
            }
            // Reading clears every flag, and the next clock edge releases the IRQ line through
            // interrupt().
            ICR=0;//MOS6526
            //interrupt line updated on positive clock signal edge
            updateIRQ=true;
            IRQDelay=true;
	    return read_ICR;
	 case 14:
	    return TA.CR;
	 case 15:
	    return TB.CR;
      }
      return 0;
   }

   /**
    * Sets CIA's specified register N to desired VALUE.
    *
    * @param n register number to write VALUE to
    * @param value data to be written to specified CIA register
    */
   public void setByte(int n,int value) {
      switch(n&0xf) {
	 case 0:
            PA.write(value);
	    break;
	 case 1:
            PB.write(value);
            PC.execute();
	    break;
	 case 2:
	    PA.mask=value;
	    break;
	 case 3:
	    PB.mask=value;
            PC.execute();
	    break;
	 case 4:
	    TA.setlatchlo(value);
	    break;
	 case 5:
	    TA.setlatchhi(value);
	    break;
	 case 6:
	    TB.setlatchlo(value);
	    break;
	 case 7:
	    TB.setlatchhi(value);
	    break;
	 case 8:
            tod.write.setDsec(value&0xf);
	    break;
	 case 9:
            tod.write.set(1,value&0x7f);
	    break;
	 case 10:
            tod.write.set(2, value&0x7f);
	    break;
         case 11:
            //writing 12 hours flips the AM/PM bit
            if((value&0x1f)==0x12)
               value^=0x80;
            tod.write.setHour(value&0x9f);
	    break;
	 case 12:
	    SDR=value;
            // If the serial port is in output mode, the shifter is idle (fewer than 2 bits left)
            // and timer A is running, the byte starts shifting at once. Otherwise it waits in SDR
            // until timer A underflows.
            if(SPMODE&&SDRbits<2&&(TA.CR&1)==1){
               // Seventeen steps cover eight bits at two edges each plus one. One-shot mode adds
               // two more.
               SDRbits=TA.oneshot?19:17;
               SDR_buffer=SDR;
               SDR_buffer<<=1;
	    }
            else
                SDRloaded=true;        
	    break;
	 case 13:	    
	    // If bit 7 is set, bits 0-4 add sources to the mask. Any flag already pending and now
	    // enabled raises the IRQ immediately.
	    if((value&0x80)==0x80){//setting IRQ mask
	       IMR|=value&0x1f;
               if((IMR&ICR)!=0)
                  triggerIRQ();
            }
	    else{//clearing IRQ mask
               // Remembers whether timer B was the only pending enabled source before the mask
               // changes. On the older chip that keeps the pending IRQ alive.
               boolean t2=(ICR&IMR)==2;
                  IMR&=~value&0x1f;
               triggerIRQ&=ICR_delay||(ICR&IMR)>0||t2&&!newCIA;//has effect, both on MOS6525 and MOS8520               
            }
            break;
         case 14:
	    TA.control(value);
            // Bit 7 of CRA selects how many TOD input ticks make one tenth of a second, 5 or 6.
            tod.TODIN=(value&0x80)==0x80?5:6;
            break;
	 case 15:
	    TB.control(value);
            // Bit 7 of CRB directs TOD writes to the alarm instead of the clock.
            tod.ALARM((value&0x80)==0x80);
	    break;
      }
   }

   /**
    * Sets the specified interrupt source bits in ICR and triggers the IRQ
    * if they are enabled in the mask.
    *
    * @param mask interrupt source bits
    */
   private void triggerIRQ(int mask) {
      // The flag is always recorded, but the IRQ is raised only when every bit of mask is enabled
      // in IMR.
      ICR|=mask;
      if((IMR&mask)==mask)      
         triggerIRQ();
   }

   /**
    * The newer chip asserts the IRQ at the next interrupt() call. The older chip waits one more
    * cycle through IRQNextCycle.
    */
   private void triggerIRQ() {
      if(newCIA){
         updateIRQ=true;
         triggerIRQ=true;
      }
      else{//MOS6525 - IO line will be updated at the next clock signal edge
         updateIRQ=true;
         IRQNextCycle=true;   
      }
   }

   /**
    * Handles CIA's interrupts - it updates IO pin signal of CPU's IRQ line.
    */
   private void interrupt() {
      // While the post-read delay lasts, the value a repeated ICR read returns keeps tracking the
      // live ICR.
      if(ICR_delay){
         set_ICR_MSB=triggerIRQ;
         read_ICR=ICR;
         ICR_delay=triggerIRQ;
      }
      // An ICR read first releases the line and starts the read delay. Otherwise a pending trigger
      // sets ICR bit 7 and pulls the line low.
      if(IRQDelay){
         IRQDelay=false;
         IRQ.setState(IRQNumber);
         ICR_delay=true;
      }
      else if(triggerIRQ){
         ICR|=0x80;
         IRQ.clearState(IRQNumber);
         triggerIRQ=false;
      }
      if(IRQNextCycle){
         IRQNextCycle=false;
         triggerIRQ=true;
      }

      // Keeps running on later cycles only while a trigger or a read delay is still pending.
      updateIRQ=triggerIRQ||ICR_delay;
   }

   /**
    * Resets the CIA device.
    */
    @Override
   public void reset() {
      PA.reset();
      PB.reset();
      TA.reset();
      TB.reset();
      tod.reset();
      IRQ.setState(IRQNumber);
      ICR=IMR=0;
      CNT.setState(true);
      SP.setState(true);
      CNT.input=SP.input=true;
      flag.reset();
      SDRbits=SDR=SDR_buffer=read_bits=0;
      SDRloaded=false;
   }


   class TimerB extends CIATimer{

      TimerB() {
         super(128);
      }
      
      @Override
      protected void underflow() {
         // On the older chip, an underflow during the cycle after an ICR read does not set the
         // timer B flag. The mask check below still applies.
         if(newCIA||!IRQDelay)
          ICR|= 2;
      
            if((IMR&2)==2)
               triggerIRQ();      
      }

      @Override
      protected void timerON() {
         // Timer B mode bits 5-6: 0x00 counts clock cycles and 0x20 counts CNT. 0x40 and 0x60
         // count timer A underflows, which are handled through countA and countCNT in
         // CIATimer.underflow.
         if((CR&1)==0)
            timer_on=timer_stopped;
         else if((CR&0x60)==0)
            timer_on=clock_mode;
         else if((CR&0x60)==0x20)
            timer_on=CNT_mode;
         else
            timer_on=timer_stopped;
         int mode=CR&0x61;
         countA=mode==0x41;
         countCNT=mode==0x61;
      }
   }

   /**
    * Sixteen-bit down counter. Mode and control changes take effect through a pipeline of
    * running_mode, allow_underflow and timer_on, so they apply with the cycle delays of the chip.
    */
   class CIATimer {
      private boolean last_cnt;
      int value;
      boolean updateTimer;
      boolean update;
      int CR;
      int latch;
      /**
       * The port B bit this timer may drive: 64 for timer A (PB6), 128 for timer B (PB7).
       */
      private final int PBmask;

      private Running_mode running_mode;
      private class Running_mode {
         private final int id;
         final boolean timer_on;
         Running_mode(int id,boolean timer_on) {
            this.id=id;
            this.timer_on=timer_on;
         }

         boolean execute(){return update;}
      }

      final Running_mode clock_mode=new Running_mode(1,true) {
         @Override
         boolean execute(){return --value==0||update;}
      };

      final Running_mode CNT_mode=new Running_mode(2,true) {
         @Override
         boolean execute(){
            if(last_cnt^CNT.trigger){
               System.out.println(name+":CNT transition detected!"+CNT.trigger);
               last_cnt=!last_cnt;               
            }
               return update;
         }
      };

      final Running_mode timer_stopped=new Running_mode(0,false) {
         @Override
         boolean execute(){return update;}
      };

      private Running_mode allow_underflow=timer_stopped;
      
      Running_mode timer_on;
      private boolean load;
      private boolean reload;
      private boolean oneshot;
      private boolean PBToggle;
      private boolean updateCR;
      private boolean PBON;
      private boolean TOGGLE;
   


      CIATimer(int PBmask) {
         this.PBmask=PBmask;
         timer_on=running_mode=allow_underflow=timer_stopped;
      }
      
      
      void cycle() {
	 if(running_mode.execute())
	    update();         
      }

      /**
       * Handles CIA Timer underflows.
       */
      void underflow() {
         triggerIRQ(1);
         if(SPMODE){
            if(SDRbits>0){
               // Even counts after the decrement put the next data bit (buffer bit 8) on SP and
               // drive CNT low, except at the end (0).
               if((--SDRbits&1)==0){ // even pulse, 2->0
                  if(SDRbits>0){
                     SP.setState((SDR_buffer&0x100)==0x100);
                     CNT.setState(false);
                  }
               }
               else{ //odd pulse, 3->1,17->15                  
                  SDR_buffer<<=1;
                  // At 1 the eighth bit is clocked out, the byte is complete and the serial
                  // interrupt fires if its mask bit is set. A byte waiting in SDR is chained in by
                  // restarting at 17.
                  if(SDRbits==1){
                     triggerIRQ(8);
                     triggerIRQ|=(IMR&8)==8;
                     if(SDRloaded&&(CR&1)==1){
                        SDRloaded=false;
                        SDR_buffer=SDR<<1;
                        SDRbits=17;
                     }
                  }
                  CNT.setState(true);
               }
            }
            else if(SDRloaded&&(CR&1)==1){
               SDRloaded=false;
               SDRbits=oneshot?18:16;
               SDR_buffer|=SDR;
               SDR_buffer<<=1;
               SP.setState((SDR_buffer&0x100)==0x100);
               CNT.setState(false);
            }
         }
                    
         // In cascade modes, a timer A underflow clocks timer B through the update path.
         if(countA||(countCNT&&!CNT.trigger)){
            TB.updateTimer=TB.update=true;
            TB.timer_on=TB.clock_mode;
         }
      }      
      
      private void uf() {
         underflow();
         load=true;
         if(oneshot){
            // One-shot mode clears the start bit after an underflow.
            CR&=0xfe;
            updateTimer();
         }
         // Toggle mode inverts the port B output bit on every underflow. Pulse mode is reset on
         // the next update when TOGGLE is off.
         PBToggle=!PBToggle;
         if(PBON){
            PB.force^=PBmask;
            PC.execute();
         }
      }

      private void update() {
         // The counter takes the latch one cycle after a load was scheduled.
         value=reload?latch:value;            
         update=reload=false;
         if(!TOGGLE){
            PB.force&=~PBmask;
            PC.execute();               
         }
         // Underflow counts only when the delayed mode lets the timer run and the value has
         // reached zero.
         if(allow_underflow.timer_on&&value==0) 
            uf();
         if(updateTimer)
            updateTimer();
         if(load){
            value= latch;
            load=false;
            update=reload=true;            
         }
         if(updateCR){
            updateCR=false;
            oneshot=(CR&8)==8;
            // Bit 4 is a strobe: it forces a latch load and is always cleared, so reading CR never
            // shows it.
            update|=load=(CR&0x10)==0x10;                
            CR&= 0xef;
         }            
      }

      private void updateTimer() {
         // Shifts the mode pipeline one stage. Further updates are needed until all stages agree.
         running_mode=allow_underflow;
         allow_underflow=timer_on;
         timerON();
         updateTimer=running_mode.id!=allow_underflow.id;
         update|=updateTimer|=running_mode.id!=timer_on.id;         
      }
      
      void control(int value) {
         // Starting a stopped timer resets the toggle output to true.
         PBToggle=((value&1)==1&&(CR&1)==0)?true:PBToggle;
         CR=value;
         PBON=(CR&2)==2;
         TOGGLE=(CR&4)==4;
         oneshot|=(CR&8)==8;

         // Frees this timer's port B bit, then claims it again only if port B output is enabled
         // (bit 1).
         PB.forceMask=~PBmask&PB.forceMask;
         PB.force= ~PBmask&PB.force;
         if(PBON){
            PB.forceMask|=PBmask;
            if(PBToggle&&TOGGLE)
               PB.force|=PBmask;
         }
         PC.execute();
         
         timerON();
         updateTimer=update=updateCR=true;				
      }

      void timerON() {
         // Changing CRA bit 6 switches the serial port direction. In output mode both pins are
         // driven high, and any shifting in progress is dropped.
         if(SPMODE^(CR&0x40)==0x40){ //serial port direction changed
            SPMODE=(CR&0x40)==0x40;
            SP.setState(SPMODE||SP.input);
            CNT.setState(SPMODE||CNT.input);
            SDRbits=SDR_buffer=read_bits=0;            
         }
         if((CR&1)==0)
            timer_on=timer_stopped;
         else if((CR&0x20)==0)
            timer_on=clock_mode;
         else
            timer_on=CNT_mode; //CNT_mode is defined once for each timer instance!         
            
     }
   
      void setlatchhi(int value) {
	 // Writing the high byte of a stopped timer loads the whole latch into the counter.
	 latch=(latch&0xff)|(value<<8);	 
	 if((CR&1)==0)
	    update=load=true;
      }
   
      void setlatchlo(int value) {
	 latch=(latch&0xff00)|value;
      }   

      void reset() {
         value=latch=0xffff;
         control(0);
         // Runs the mode pipeline to completion so that the timer is stopped right after reset.
         while(update)
            update();
         PBToggle=false;         
      }
   }

   /**
    * Implementation of CIA's 24bit programmable TOD (Time Of Day) clock.
    * It supports 1/10 seconds, seconds, minutes and hours.
    * Note that all register values are stored in BCD form.<br>
    * Reading the hours register latches the time until the 1/10 seconds
    * register is read. Writing the hours register halts the clock, writing
    * the 1/10 seconds register restarts it.<br>
    * When TOD <code>==</code> Alarm condition is true, the interrupt status flag
    * is raised.
    */
   public class TOD {
      private boolean armed; //false after an alarm match so the same alarm is not triggered over and over again
      private boolean running;
      private int lastmatch;//(prevent multiple triggers of alarm at the same time)

      private int TODINcount;
      private int TODIN;
      
      /**
       * TOD to be written to: the clock or the alarm, depending on bit 7 of
       * control register B.
       */
      TOD_value write;      
      TOD_value read; //latched
      TOD_value tod; //updated all the time
      /**
       * Spare register to read out time later.
       */
      TOD_value latch;

      /**
       * Alarm register set to raise interrupt each time it matches current TOD
       * clock time.
       */
      final TOD_value alarm;

      TOD(){
         tod=new TOD_value(){
            @Override
            public int getHour(){
               //latch updated only when reading hours
               latch.value=tod.value;
               read=latch;
               return get(3);
            }
            @Override
            public void setDsec(int data) {
               running=true;
               set(0,data);
            }

            @Override
            public void setHour(int data) {
               running=false;
               TODINcount=0;
               set(3,data);
            }
         };
         latch=new TOD_value();
         alarm=new TOD_value();
         
         reset();
      }

      public void cycle(){
         // One tenth of a second passes after TODIN ticks while the clock runs.
         if(running&&++TODINcount>=TODIN){
            tod.inc(0);
            checkAlarm();
            TODINcount=0;
         }
      }
      
      void ALARM(boolean ALARM){     
         write=ALARM?alarm:tod;
      }      

      private class TOD_value{
         int value;
         /**
          * Byte pos holds, from lowest to highest, tenths, seconds, minutes and hours. Every write
          * re-checks the alarm.
          */
         void set(int pos,int data){
            pos<<=3;
            value&=~(0xff<<pos);
            value|=(data<<pos);
            checkAlarm();
         }
         
         int get(int pos){            
            return value>>(pos<<3) &0xff;
         }
         
         private void inc(int pos) {
            int t=get(pos);
            // The low BCD digit is incremented. The carry is handled per field below, for example
            // 0x09 becomes 0x0A and then 0x10.
            t=(t&0xf0)|((t+1)&0xf);//BCD
            switch(pos){
               case 0:
                  // Tenths wrap from 9 to 0 and carry into seconds.
                  if(t==10){
                     inc(pos+1);
                     t=0;
                  }
                  break;
               case 1:
               case 2:
                  if((t&0xf)==10){
                     t+=6;
                     t&=0x7f;
                  }
                  // Seconds or minutes reaching 0x60 wrap to 0 and carry.
                  if((t&0xf0)==0x60){
                     inc(pos+1);
                     t=0;
                  }
                  break;
               case 3:
                  if((t&0x1f)==10){
                     t+=6;
                     t&=0x9f;
                  }
                  // The hour reaching 12 inverts AM/PM. 13 becomes 1 with the flag kept, for
                  // example 0x93 becomes 0x81.
                  if((t&0x1f)==18)
                     t^=0x80;
                  if((t&0x1f)==19)
                     t&=0x81;
               default:
            }
            pos<<=3;
            value&=~(0xff<<pos);
            value|=(t<<pos);
         }
         
         int getDsec(){
            //reading 1/10 seconds releases the latch
            read=tod;
            return get(0);
         }
         
         int getHour() {
            return get(3);
         }
         
         void setDsec(int data) {            
            set(0,data);
         }
         
         void setHour(int data) {
            set(3,data);
         }
      }
      
      private void checkAlarm() {
         //re-arm the comparator once the time differs from the last match
         if(!armed && lastmatch!=tod.value)
            armed=true; 

         if(armed && tod.value==alarm.value){
            armed=false;
            lastmatch=tod.value;
            triggerIRQ(4);
         }
      }

    /**
     * Resets TOD to 01:00:00.0 and clears the alarm.
     */
      void reset() {
         TODINcount=0;
         TODIN=5;
         // Hours byte 0x01 with all lower fields zero.
         latch.value=tod.value=0x1000000;
         alarm.value=0;
         lastmatch=Integer.MIN_VALUE;
         write=read=tod;
         running=false;
         armed=false;
      }
   }

   /**
    * TTL2 input/output port used for CIA's PA and PB ports.
    */
   public class IO_TTL2 extends IO{

      /**
       * Values of output bits that are enabled, overriding the peripheral.
       */
      int force;
      
      /**
       * Mask of output registers bits that are able to override peripherial
       * connections.
       */
      int forceMask;
      
      public InputDevice device2=new InputDevice();

      @Override
      public void reset() {
         super.reset();
         forceMask=force=0;
         device2.value=255;
         PC.execute();
      }
      
      @Override
      public int read(){
         return output&mask|device.getValue()&device2.getValue()&~mask; //MOS6526
      }
   }

   /**
    * Abstract class representing CIA's CNT/SP pins.
    */
   public abstract class IO_PIN{
      private boolean input=true;
      /**
       * Output state of the pins.
       */
      public boolean trigger;
      
      protected abstract void setState(boolean state);
      /**
       * Used to change input state of the pins. Whether pins output changes
       * will depend on its mode, but the input state will change anyways.
       *
       * @param input new state of the pins
       */
      public void input(boolean input){
         this.input=input;
         if(!SPMODE)
            setState(input);
      }
   }
   
   @Override
   public void snapshot() {
      PA.output=snapshot(1,PA.output);
      PB.output=snapshot(1,PB.output);
      PA.mask=snapshot(1,PA.mask);
      PB.mask=snapshot(1,PB.mask);

        TA.value=snapshot(2,TA.value);
      TB.value=snapshot(2,TB.value);
      tod.tod.value=snapshot(4,tod.tod.value);

      SDR=snapshot(1,SDR);
      IMR=snapshot(1,IMR);	
      TA.CR=snapshot(1,TA.CR);
      TB.CR=snapshot(1,TB.CR);
      TA.latch=snapshot(2,TA.latch);
      TB.latch=snapshot(2,TB.latch);
      ICR=snapshot(1,ICR);
      PB.force=snapshot(1,PB.force);
      tod.alarm.value=snapshot(4,tod.alarm.value);
      tod.latch.value=snapshot(4,tod.latch.value);

      //reapply control registers so the timers pick up the restored state
      setByte(14,TA.CR);
      // Each clock cycle pushes the reapplied control through the timer pipelines.
      clockCycle.execute();
      setByte(15,TB.CR);
      clockCycle.execute();
   }

   /**
    * Returns the current values of both timers in hexadecimal form.
    *
    * @return timer A and timer B values separated by a comma
    */
   public String status() {
      return hex(4,TA.value)+","+hex(4,TB.value);
   }
}
