/**
 * A copy of one server reply: the status up to the first byte 1, then rows. Each field ends with
 * byte 2 and each row with byte 1. index is the current row, -1 before the first.
 */
public class MessageRecord{
    public int index=-1;
    private byte []data;
    // rowStart[r] is the offset of row r's first field.
    private int []rowStart;
    private int rows;

    public MessageRecord(byte []buffer, int length){
        data=new byte[length];
        System.arraycopy(buffer,0,data,0,length);
        int start=0;
        while(start<length&&data[start]!=1)start++;
        start++;
        rowStart=new int[16];
        rows=0;
        for(int i=start;i<length&&data[i]!=3;i++){
            if(data[i]!=1)continue;
            if(rows==rowStart.length){
                int []grown=new int[rows*2];
                System.arraycopy(rowStart,0,grown,0,rows);
                rowStart=grown;
            }
            rowStart[rows++]=start;
            start=i+1;
        }
    }
    public int count(){
        return rows;
    }
    public boolean hasNext(){
        if(index+1>=rows)return false;
        index++;
        return true;
    }
    public boolean hasPrevious(){
        if(index<=0)return false;
        index--;
        return true;
    }
    // Offset of the field, or -1 when the row has fewer fields.
    private int fieldStart(int row, int col){
        if(row<0||row>=rows)return -1;
        int p=rowStart[row];
        for(;col>0;col--){
            while(data[p]!=2){
                if(data[p]==1)return -1;
                p++;
            }
            p++;
        }
        if(data[p]==1)return -1;
        return p;
    }
    private int fieldLength(int p){
        int end=p;
        while(data[end]!=2&&data[end]!=1)end++;
        return end-p;
    }
    public byte[] bytes(int row, int col){
        int p=fieldStart(row,col);
        if(p<0)return new byte[0];
        byte []out=new byte[fieldLength(p)];
        System.arraycopy(data,p,out,0,out.length);
        return out;
    }
    public String text(int row, int col){
        return RecordFile.decode(bytes(row,col));
    }
    public String field(int col){
        return text(index,col);
    }
    public byte[] value(int col){
        return bytes(index,col);
    }
    public ByteSequence value(int col, ByteSequence style){
        int p=fieldStart(index,col);
        int len=p<0?0:fieldLength(p);
        return new ByteSequence(data,p,len,style.background,style.foreground,style.line,style.col);
    }

    private static final byte[] BASE64=
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    /**
     * Writes src[off..off+len) as base64 at dst[dstOff..] and returns the length written. Each
     * group of 3 is read before its 4 are written, so dst may lie before src in the same array.
     */
    public static int encodeData(byte []src, int off, int len, byte []dst, int dstOff){
        int n=dstOff;
        for(int i=0;i<len;i+=3){
            int b0=src[off+i]&0xff;
            int b1=i+1<len?src[off+i+1]&0xff:0;
            int b2=i+2<len?src[off+i+2]&0xff:0;
            dst[n++]=BASE64[b0>>2];
            dst[n++]=BASE64[(b0&3)<<4|b1>>4];
            dst[n++]=i+1<len?BASE64[(b1&15)<<2|b2>>6]:(byte)'=';
            dst[n++]=i+2<len?BASE64[b2&63]:(byte)'=';
        }
        return n-dstOff;
    }
    /**
     * Decodes base64 src[off..off+len) to dst[dstOff..] and returns the length written. Other
     * bytes such as line ends are skipped; the output never passes the input, so both may share
     * one array.
     */
    public static int decodeData(byte []src, int off, int len, byte []dst, int dstOff){
        int n=dstOff;
        int bits=0;
        int count=0;
        for(int i=off;i<off+len;i++){
            int c=src[i];
            int v;
            if(c>='A'&&c<='Z')v=c-'A';
            else if(c>='a'&&c<='z')v=c-'a'+26;
            else if(c>='0'&&c<='9')v=c-'0'+52;
            else if(c=='+')v=62;
            else if(c=='/')v=63;
            else continue;
            bits=bits<<6|v;
            count+=6;
            if(count>=8){
                count-=8;
                dst[n++]=(byte)(bits>>count);
            }
        }
        return n-dstOff;
    }
}
