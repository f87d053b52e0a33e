/*
 * One snapshot call serves three passes, chosen by snapshot_mode. INIT adds size to snapshot_size.
 * WRITE stores v as size little-endian bytes, so 0x1234 with size 2 gives 0x34, 0x12. READ
 * rebuilds a value from size bytes and stops early at the end of the array.
 */
package common;

public class SnapshotModule {
  private static final int INIT=0, READ=1,WRITE=2;
  public int snapshot_mode;

  int snapshot_size,snapshot_pointer;
  public int[] snapshot;

  int snapshot(int size, int v){
    switch(snapshot_mode){
      case INIT-> snapshot_size += size;
      case READ ->  v = read_Snapshot(size);
      case WRITE -> write_Snapshot(size, v);
    }
    return v;
  }

  void snapshot(int[] v){
    for(int b=0;b< v.length;b++){
      v[b] = snapshot(1, v[b]);
    }
  }

  void snapshot(byte[] v){
    for(int b=0;b< v.length;b++){
      v[b] = (byte) snapshot(1, v[b]);
    }
  }

  private void write_Snapshot(int size, int v) {
    for(int l=0;l<size;l++){
      snapshot[snapshot_pointer++] = v & 0xff;
      v>>=8;
    }
  }

  private int read_Snapshot(int size) {
    int shift=0;
    int v =0;
    for(int l=0;l<size&&snapshot_pointer<snapshot.length;l++){
      v |= (snapshot[snapshot_pointer++]<<shift);
      shift+=8;
    }
    return v;
  }
}
