package model.atari2600.cartridge;

import common.IntegratedCircuit;

import files.FileFormat;
import files.FileLoader;

import java.io.File;

import model.atari2600.Atari2600PLA;

/**
 * Loads a raw "bin" image from disk, picks a bank-switching scheme from its size, and hands the
 * resulting cartridge to the PLA.
 */
public class Atari2600_Cartridge extends IntegratedCircuit
{
    /**
     * Holds the last loaded image; it is only set by the file reader below, so getType and insert
     * need a load first.
     */
    private byte CRT_data[];
    /**
     * Starts as an empty standard cartridge, so reads before any load return 0xff.
     */
    public Cartridge  cartridge = new Cartridge();
    public final FileLoader file_loader;
    public boolean inserted;
   
    /**
     * Size thresholds: up to 4K is type 0, 8K type 1 (F8), 16K type 2 (F6), 32K type 3 (F4),
     * an empty image or anything larger -1. A 5K image still counts as 8K.
     */
    private int getType()
    {
        if (CRT_data.length == 0)
            return -1;
        if (CRT_data.length <= 0x1000)
        {
            System.out.println("Standard CARTIDGE " + CRT_data.length);
            return 0;
        }
        if (CRT_data.length <= 0x2000)
        {
            System.out.println("Standard CARTIDGE expanded " + CRT_data.length);
            return 1;
        }
        if (CRT_data.length <= 0x4000)
        {
            System.out.println("Standard CARTIDGE expanded " + CRT_data.length);
            return 2;
        }
        if (CRT_data.length <= 0x8000)
        {
            System.out.println("Standard CARTIDGE expanded " + CRT_data.length);
            return 3;
        }
        return -1;
    }
    
    //Length of the run of identical 0x00/0xFF bytes at the start of the image
    private int checkCRT(byte cart[])
    {
        // Only a leading 0x00 (0) or 0xFF (-1 as a signed byte) run is measured; any other first
        // byte gives 0. An image that is entirely one such value returns 0 as well, since no
        // differing byte is found.
        if (cart.length > 0 && (cart[0] == 0 || cart[0] == -1))
        {
            for(int i = 0;i < cart.length;i++)
                if (cart[i] != cart[0])
                    return i;
        }
        return 0;
    }

    private Cartridge insert()
    {
        boolean was_inserted = inserted;
        inserted = true;
        // A run of at least 255 identical filler bytes at the start is taken as the Superchip RAM
        // area, enabling RAM writes in F6 and F4.
        boolean supercart = checkCRT(CRT_data) >= 255;
        switch(getType())
        {
            case 0: cartridge = new Cartridge(); break;
            case 1: cartridge = new Cartridge_F8(); break;
            case 2: cartridge = new Cartridge_F6(supercart); break;
            case 3: cartridge = new Cartridge_F4(supercart); break;
            // Empty images and images over 32K keep the previous cartridge, and inserted as it was,
            // without reading the new data.
            default: inserted = was_inserted; return cartridge;
        }
        if (inserted == true) 
            cartridge.read(CRT_data);
        return cartridge;
    }
        
    public Atari2600_Cartridge(Atari2600PLA memory)
    {
        final FileFormat CRT = new FileFormat("bin") {
            @Override
            public void read(byte[] buffer)
            {
                CRT_data = buffer;
                System.out.println("CARTRIDGE TYPE=" + getType());
                memory.cartridge = insert();
                // The PLA is reset after the new cartridge is attached, so it starts from the new
                // image.
                memory.reset(true);
            }
        };
        
        file_loader   = new FileLoader(new FileFormat[] {CRT}, "Cartridge", new File("./cartridge"));
    }
}
