/*
 * Emulates a chip with 128 bytes of RAM, two I/O ports with direction masks and an interval timer.
 * Register reads decode the low four address bits and writes the low five. Writes at 20-23 or
 * 28-31 load the timer scaled by a prescale shift, and cycle counts it down. Underflow sets status
 * bit 7 and falls back to counting one step per cycle.
 */
package mos;

import common.IO;
import common.IntegratedCircuit;

/**
 * This class implements the MOS6532.
 *
 */
public class MOS6532 extends IntegratedCircuit {
   public final int[] ram;

   private final IO PA;
   private final IO PB;

   private int timer=0;
   private int timerstatus;
   private int timertype;

   public MOS6532() {
      ram=new int[0x80];
      PA=new IO();
      PB=new IO();
      reset();
   }

   /**
    * Prescale shifts picked by the low two address bits: divide by 1, 8, 64 or 1024.
    */
   private final int[] latchintervals={0,3,6,10};

   /**
    * Counts the interval timer down; on underflow the interrupt flag is set
    * and the timer continues counting once per cycle.
    */
   public void cycle() {
     if(--timer<0){
	timer=0xff;
        timerstatus|=0x80;
	timertype=0;
     }
   }

   public int getByte(int address) {
      switch(address&0xf) {
	 case 0:
	 case 8:
            return PA.read(); //data register
	 case 1:
	 case 9:
	    return PA.mask; //DDR
	 case 0x2:
	 case 10:
            return PB.read();
	 case 0x3:
	 case 11:
	    return PB.mask;
	 case 0x4:
	 case 0x6:
	    // The stored count is shifted back down: writing 5 at address 21 stores 40, which reads
	    // back as 5 until underflow.
	    return timer>>latchintervals[timertype];
	 case 0x5:
	 case 0x7:
	    int temp=timerstatus;
	    timerstatus&=0x40; //auto clear after Interval flag
	    return temp;
      }
      return 0;
   }

   public void setByte(int address, int value) {
      switch(address&0x1f){
	 case 0:
	 case 8:
	 case 16:
	 case 24:
            PA.write(value);
	    return;
	 case 1:
	 case 9:
         case 17:
	 case 25:
	    PA.mask=value;
	    return;
	 case 2:
	 case 10:
	 case 18:
	 case 26:
            PB.write(value);
	    return;
	 case 3:
	 case 11:
         case 19:
	 case 27:
	    PB.mask=value;
	    return;
	 case 20:
	 case 21:
	 case 22:
	 case 23:
         timertype=address&3;
	 timer=value<<latchintervals[timertype];
         timerstatus=0;
	 return;
	 case 28:
	 case 29:
	 case 30:
         case 31:
         timertype=address&3;
         timer=value<<latchintervals[timertype];
	 timerstatus=0;
         return;
      }
   }

   @Override
   public void reset() {
      PA.reset();
      PB.reset();
   }
}
