/*
 * Loads a table of short coloured text records from a resource into one byte array and looks them
 * up by type/line and col. Every lookup walks the records from index 0, stepping by payload length
 * plus the 9-byte header until a zero length byte, and returns the first match. Matches come back
 * as raw byte copies, as Strings mapped through cyrillicMap, or as ByteSequence windows that share
 * data. createRenderer feeds every record of one type to a ScrollText.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Records lie back to back in data. Each has a 9-byte header: [0] payload length, [1] type or
 * line, [2] col, [3..5] background colour, [6..8] text colour. The payload follows, and a
 * length byte of 0 ends the list. A 5-byte record at index 0 puts the next at 14.
 */
public class RecordFile{
    private byte []data;
    private short version;
    
    public RecordFile(String name){
        DataInputStream dis = null;
        InputStream is=null;
        try{
            is=this.getClass().getResourceAsStream(name);
            if(is==null) return;
            dis= new DataInputStream(is);
            // The resource holds a 2-byte length and a 2-byte version, then exactly that many
            // record bytes.
            int resourceLen = dis.readShort();
            version=dis.readShort();
            data=new byte[resourceLen];
            for(int i=0;i<resourceLen;i++){
                data[i]=dis.readByte();
            }
            dis.close();
        }catch( IOException e){
            System.out.println("io error "+e);
        }
    }
    public Vector getAllByType(int type){
        Vector all=new Vector();
        int size=data[0]&0xff;
        int index=0;
        for(;size!=0;){
            // The type byte is compared as a signed byte, so only types from -128 to 127 can
            // match.
            if(data[index+1]==type){
                all.addElement(decodeString(index));
            }
            // A record with payload size s occupies s+9 bytes, so the next length byte sits right
            // after its payload.
            index+=(size+9);
            size=data[index]&0xff;
        }
        return all;
    }
    public ScrollText createRenderer(int type, BitmapFont f, int padding, int gap, int x, int y, int w, int h){
        ScrollText ret=new ScrollText(f, padding, gap);
        ret.setBounds(x,y,w,h);
        int size=data[0]&0xff;
        int index=0;
        for(;size!=0;){
            if(data[index+1]==type){
                // The col byte picks the role: 1 adds the record as a header and anything else as
                // an item, in record order.
                if(data[index+2]==1){
                    ret.addHeader(readEntry(index));
                }else{
                    ret.addItem(readEntry(index));
                }
                
            }
            index+=(size+9);
            size=data[index]&0xff;
        }
        return ret;
    }
    
    public byte[] getBytes(int line, int col){
        int size=data[0]&0xff;
        int index=0;
        for(;size!=0;){
            if(data[index+1]==line && data[index+2]==col){
                return readBytes(index);
            }
            index+=(size+9);
            size=data[index]&0xff;
        }
        // Not found yields a one-byte array holding 0, not null.
        return new byte[1];
    }
    private byte[] readBytes(int offset){
        int len = data[offset]&0xff;
        byte[] d = new byte[len];
        // Returns a copy, so callers can change it without touching data.
        System.arraycopy(data,offset+9,d,0,len);
        return d;
    }
    private int readInt(int i, int digit){
        int v=0;
        // Bytes are read from the highest address down, which makes data[i] the least significant:
        // bytes 11 22 33 give 0x332211.
        for(int j=i+digit-1;j>=i;j--){
            v<<=8;
            v|=data[j]&0x00ff;
        }
        return v;
    }
    
    public ByteSequence getEntry(int line, int col){
        int size=data[0]&0xff;
        int index=0;
        for(;size!=0;){
            if(data[index+1]==line && data[index+2]==col){
                return readEntry(index);
            }
            index+=(size+9);
            size=data[index]&0xff;
        }
        //not found
        System.err.println("not found "+line+","+col);
        // The fallback is a single space with background 0xffffff and foreground 0.
        return new ByteSequence(" ".getBytes(),0xffffff,0);
    }

    private ByteSequence readEntry(int offset){
        int type =data[offset+1];
        int col  =data[offset+2];
        // type and col are passed as line and col.
        int background =readInt(offset+3,3);
        int foreground=readInt(offset+3+3,3);
        int size=data[offset]&0xff;
        // The ByteSequence shares data as a window that starts past the header, so no bytes are
        // copied. size is at least 1 here because the walk stops at a 0 length.
        return new ByteSequence(data,offset+9,size,background,foreground,type, col);
    }
    public String getString(int line, int col){
        int size=data[0]&0xff;
        int index=0;
        for(;size!=0;){
            if(data[index+1]==line && data[index+2]==col){
                return decodeString(index);
            }
            index+=(size+9);
            size=data[index]&0xff;
        }
        // Not found returns an empty String, whereas getEntry falls back to a space entry.
        return "";
    }
    private String decodeString(int offset){
        int i;
        int len = data[offset]&0xff;
        char[] str = new char[len];
        for(i=0;i<len;i++){
            byte ch = data[offset+9+i];
            // Bytes with the high bit set map through cyrillicMap by their low 7 bits. Byte 0xC0
            // is -64, which masks to 0x40, so it takes entry 64. Other bytes pass through as
            // chars.
            if( ch<0){
                str[i]=(char)cyrillicMap[ch&0x7f];
            }else{
                str[i]=(char)ch;
            }
        }
        return new String(str);
    }
    /**
     * Applies the same mapping as decodeString to a whole array that comes from outside the record
     * table.
     */
    static public String decode(byte[] in){
        char[] str = new char[in.length];
        for(int i=0;i<in.length;i++){
            if( in[i]<0){
                int ch = in[i]&0x7f;
                str[i]=(char)cyrillicMap[ch];
            }else{
                str[i]=(char)in[i];
            }
        }
        return new String(str);
    }
    
    /**
     * Holds 128 entries, one per high-bit byte value, indexed by that byte's low 7 bits.
     */
    public final static short []cyrillicMap={
        '\u00c0','\u00c1','\u00c2','\u00c3','\u00c4','\u00c5','\u00c6','\u00c7',
        '\u00c8','\u00c9','\u00ca','\u00cb','\u00cc','\u00cd','\u00ce','\u00cf',
        '\u00d0','\u00d1','\u00d2','\u00d3','\u00d4','\u00d5','\u00d6','\u00d8',
        '\u00d9','\u00da','\u00db','\u00dc','\u00dd','\u00de','\u00df','\u00e0',
        '\u00e1','\u00e2','\u00e3','\u00e4','\u00e5','\u00e6','\u00e7','\u00e8',
        '\u0401','\u00e9','\u00ea','\u00eb','\u00ec','\u00ed','\u00ee','\u00ef',
        '\u00f0','\u00f1','\u00f2','\u00f3','\u00f4','\u00f5','\u00f6','\u00f8',
        '\u0451','\u00f9','\u00fa','\u00fb','\u00fc','\u00fd','\u00fe','\u00ff',
        '\u0410','\u0411','\u0412','\u0413','\u0414','\u0415','\u0416','\u0417',
        '\u0418','\u0419','\u041a','\u041b','\u041c','\u041d','\u041e','\u041f',
        '\u0420','\u0421','\u0422','\u0423','\u0424','\u0425','\u0426','\u0427',
        '\u0428','\u0429','\u042a','\u042b','\u042c','\u042d','\u042e','\u042f',
        '\u0430','\u0431','\u0432','\u0433','\u0434','\u0435','\u0436','\u0437',
        '\u0438','\u0439','\u043a','\u043b','\u043c','\u043d','\u043e','\u043f',
        '\u0440','\u0441','\u0442','\u0443','\u0444','\u0445','\u0446','\u0447',
        '\u0448','\u0449','\u044a','\u044b','\u044c','\u044d','\u044e','\u044f'
    };
}
