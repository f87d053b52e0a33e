package model.atari2600.cartridge;

//F4 - 32K cart (8x4K banks) accessed at $fff4 - $fffb
public class Cartridge_F4 extends Cartridge
{
    /**
     * Eight 8K arrays, each with its 4K ROM bank in the upper half, so cart_bank can be swapped
     * without remapping addresses.
     */
    private final int[][] cart_banks;
    private final boolean SC;

    public Cartridge_F4(boolean SC)
    {
        this.SC = SC;
        cart_banks = new int[8][0x2000];
    }
    
    @Override public void read(byte [] cart)
    {
        for(int l = 0; l < 0x1000; l++)
        {
            cart_banks[0][0x1000 + l] = cart[l] & 0xff;
            cart_banks[1][0x1000 + l] = cart[l + 0x1000] & 0xff;
            cart_banks[2][0x1000 + l] = cart[l + 0x2000] & 0xff;
            cart_banks[3][0x1000 + l] = cart[l + 0x3000] & 0xff;
            cart_banks[4][0x1000 + l] = cart[l + 0x4000] & 0xff;
            cart_banks[5][0x1000 + l] = cart[l + 0x5000] & 0xff;
            cart_banks[6][0x1000 + l] = cart[l + 0x6000] & 0xff;
            cart_banks[7][0x1000 + l] = cart[l + 0x7000] & 0xff;
        }
        // The last 4K bank is selected after load.
        cart_bank = cart_banks[7]; //initially highest bank
    }
    
    @Override public int getByte(int address)
    {
        // Any access to 0x1FF4-0x1FFB, read or write, switches banks before the byte is returned,
        // so the hotspot reads from the new bank. Address 0x1FF4 gives (0x1FF0 & 7) = 0, 0x1FFB
        // gives 7. Masking first lets every mirror of the hotspots switch.
        address &= 0x1fff;
        if (address > 0x1FF3 && address < 0x1FFC)
                cart_bank = cart_banks[(address - 4) & 7]; 
        return cart_bank[address & 0x1fff];
    }

    @Override public void setByte(int address, int data)
    {        
        if (address > 0x1FF3 && address < 0x1FFC)
                cart_bank = cart_banks[(address - 4) & 7]; 
        else
        if (SC && (address & 0x1F80) == 0x1000)
        {
            //Superchip RAM: writes at $1000-$107F, mirrored into every bank at $1080-$10FF
            int ram_address = (address & 0x7F) | 0x1080;
            
            // The RAM byte is copied into all eight banks so it reads back the same whichever bank
            // is active.
            cart_banks[7][ram_address] = data;
            cart_banks[6][ram_address] = data;
            cart_banks[5][ram_address] = data;
            cart_banks[4][ram_address] = data;
            cart_banks[3][ram_address] = data;
            cart_banks[2][ram_address] = data;
            cart_banks[1][ram_address] = data;
            cart_banks[0][ram_address] = data;
        }
    }   
}
