/**
 * Wraps a byte array with colours and a line/col position, either as the whole array or as a
 * window of it. A stored length of 0 means the whole array from index 0 is used and offset is
 * ignored. A positive length shifts indices by offset and makes size() that length. Every accessor
 * branches on this, so an index must be below size().
 */
public class ByteSequence{
    public int line,col;
    private byte[] data;
    public int foreground,background;
    private int length,offset;
    public static final byte[] SPACE={' '};

    public ByteSequence(byte[] data, int offset, int length, int background,int foreground, int line, int col){
        // Null, empty or non-positive length falls back to the shared SPACE array in whole-array
        // mode, so size() is 1.
        if(data==null||data.length==0||length<=0){
            this.data=SPACE;
            this.length=0;
            this.offset=0;
        }else{
            this.data=data;
            this.length=length;
            this.offset=offset;
        }
        this.foreground=foreground;
        this.background=background;
        this.line=line;
        this.col=col;
    }

    /**
     * This constructor and the next both set length to 0, so they always use the whole array.
     */
    public ByteSequence(byte[] data, int background, int foreground, int line, int col){
        if(data==null||data.length==0){
            this.data=SPACE;
        }else{
            this.data=data;
        }
        this.foreground=foreground;
        this.background=background;
        this.line=line;
        this.col=col;
        this.length=0;
    }

    public ByteSequence(byte[] data, int background, int foreground){
        if(data==null||data.length==0){
            this.data=SPACE;
        }else{
            this.data=data;
        }
        this.foreground=foreground;
        this.background=background;
        // col stays 0.
        this.line=0;
        this.length=0;
    }

    public byte byteAt(int index){
        if(length==0){
            return data[index];
        }else{
            return data[this.offset+index];
        }
    }
    public int size(){
        if(length==0){
            return data.length;
        }else{
            return length;
        }
    }
    public boolean isTab(int index){
        if(length==0){
            return data[index]=='\t';
        }else{
            return data[this.offset+index]=='\t';
        }
    }
    public boolean isWhitespace(int index){
        byte v;
        if(length==0){
            v=data[index];
        }else{
            v=data[this.offset+index];
        }
        // Control bytes and the space count as whitespace; negative bytes, which have the high bit
        // set, do not.
        if(v<=' '&&v>=0)return true;
        return false;
    }
    public String toString(){
        if(length==0){
            // The reported length is 0 in whole-array mode even though size() is data.length.
            return "'"+new String(data)+"', "+length+","+data.length;
        }else{
            return "'"+new String(data,this.offset,this.length)+"', "+length+","+data.length;
        }
    }
}
