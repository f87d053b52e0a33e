package model.atari2600.cartridge;

import common.IntegratedCircuit;

//Standard Cartridge 4k access at ($f000) 0x1000
public class Cartridge extends IntegratedCircuit
{
    /**
     * 8K so any 13-bit address indexes directly; ROM sits in the upper 4K at 0x1000-0x1FFF.
     */
    int cart_bank[] = new int[0x2000];
    
    public Cartridge()
    {
        for(int l = 0; l < cart_bank.length; l++)
             cart_bank[l] = 0xff;
    }
    
    public void read(byte [] cart)
    {
        int mask = 0xfff;
    
        // 2K images are mirrored twice into the 4K window; e.g. offset 0x900 reads image byte
        // 0x100.
        if (cart.length <= 0x800) mask = 0x7ff;
        
        for(int l = 0; l < 0x1000; l++)
        {
            cart_bank[0x1000 + l] = cart[l & mask] & 0xff;
        }    
    }
    
    /**
     * Addresses are folded to 13 bits, so every mirror of the cartridge space hits the same array.
     */
    public int getByte(int address) {return cart_bank[address & 0x1fff];}
    /**
     * The byte of the current bank, without the bank switch a hotspot read makes.
     */
    public int peek(int address) {return cart_bank[address & 0x1fff];}
    public void setByte(int address, int data) {}
    
}
