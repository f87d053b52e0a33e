/*
 * Models a 16K cartridge as four 4K banks, each held at offsets 0x1000-0x1FFF of its own 8K array,
 * with the inherited cart_bank pointing at the bank being read. read fills the banks and starts on
 * bank 3. Any access to 0x1FF6-0x1FF9 switches banks. With SC set, writes to 0x1000-0x107F are
 * copied into every bank at 0x1080-0x10FF.
 */
package model.atari2600.cartridge;

//F6 - 16K cart (4x4K banks) accessed at $fff6 - $fff9
public class Cartridge_F6 extends Cartridge
{
    private final int[][] cart_banks;
    private final boolean SC;

    public Cartridge_F6(boolean SC)
    {
        this.SC = SC;
        cart_banks = new int[4][0x2000];
    }

    @Override public void read(byte [] cart)
    {
        for(int l = 0; l < 0x1000; l++)
        {
            cart_banks[0][0x1000 + l] = cart[l] & 0xff;
            cart_banks[1][0x1000 + l] = cart[l + 0x1000] & 0xff;
            cart_banks[2][0x1000 + l] = cart[l + 0x2000] & 0xff;
            cart_banks[3][0x1000 + l] = cart[l + 0x3000] & 0xff;
        }
        cart_bank = cart_banks[3]; //initially highest bank
    }

    @Override public int getByte(int address)
    {
        address &= 0x1fff;
        // 0x1FF6 gives (0x1FF0 & 3) = 0 and 0x1FF9 gives 3, so the hotspot byte itself comes from
        // the new bank.
        if (address > 0x1FF5 && address < 0x1FFA)
                cart_bank = cart_banks[(address - 6) & 3];
        return cart_bank[address];
    }

    @Override public void setByte(int address, int data)
    {
        if (address > 0x1FF5 && address < 0x1FFA)
                cart_bank = cart_banks[(address - 6) & 3];
        else
        if (SC && (address & 0x1F80) == 0x1000)
        {
            //Superchip RAM: writes at $1000-$107F, mirrored into every bank at $1080-$10FF
            int ram_address = (address & 0x7F) | 0x1080;
            cart_banks[3][ram_address] = data;
            cart_banks[2][ram_address] = data;
            cart_banks[1][ram_address] = data;
            cart_banks[0][ram_address] = data;
        }
    }    
}
