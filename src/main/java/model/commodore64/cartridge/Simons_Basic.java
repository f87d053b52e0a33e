/*
 * Switches the GAME line through I/O area 1: any read there sets GAME, only a write to $DE00
 * clears it, and each change rebuilds the memory map; EXROM defaults to false and GAME to true.
 */
package model.commodore64.cartridge;

import model.commodore64.C64PLA;

public class Simons_Basic extends Cartridge{

    public Simons_Basic(final C64PLA memory) {
        super(memory);
    }
    
    @Override
    public void readIO1(){
        GAME=true;
        memory.memoryBank.changeMemConfig();
    }

    @Override
    public void writeIO1(){
        if(memory.cpu.AB==0xDE00){
            GAME=false;
            memory.memoryBank.changeMemConfig();
        }
    }

    @Override
    public String getName() {
        return "Simons' BASIC";
    }
    
    @Override
    protected boolean getDefaultEXROM(){
        return false;
    }
    
    @Override
    protected boolean getDefaultGAME(){
        return true;
    }
}
