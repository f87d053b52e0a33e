/*
 * Models an 8K cartridge as two 4K banks, starting on bank 1 after read; any read or write at the
 * hotspots picks the bank.
 */
package model.atari2600.cartridge;

//F8 - 8K cart (2x4K banks) switched at $fff8 - $fff9
public class Cartridge_F8 extends Cartridge
{
    private final int[][] cart_banks = new int[2][0x2000];
    
    @Override
    public void read(byte [] cart)
    {
        for(int l = 0; l < 0x1000; l++)
        {
            cart_banks[0][0x1000 + l] = cart[l] & 0xff;
            cart_banks[1][0x1000 + l] = cart[l + 0x1000] & 0xff;
        }    
        cart_bank = cart_banks[1];
    }

    @Override
    public int getByte(int address) 
    {
        // The mask drops bit 0 and the bits above 0x1FFF, so 0xFFF8 selects bank 0 and 0xFFF9
        // selects bank 1.
        if ((address & 0x1FFE) == 0x1ff8)
            cart_bank = cart_banks[address & 1];
        return cart_bank[address & 0x1fff];
    }
    
    @Override
    public void setByte(int address, int data)
    {
        if ((address & 0x1FFE) == 0x1ff8)
            cart_bank = cart_banks[address & 1];    
    }
    
}
