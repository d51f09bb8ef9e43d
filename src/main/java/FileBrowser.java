/*
 * Browses folders through the Siemens file API, keeping the current folder in the inherited
 * currentPath and returning each listing as an implicit List. listFiles moves currentPath down
 * into a child, up to the parent or back to rootPath, and then asks listFolders for the list.
 * readBytes resolves names against currentPath, while writeBytes takes the name as given.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class FileBrowser extends AbstractFileBrowser{
    private File f = new File();

    public FileBrowser(Image folder, Image file, String rootPath){
        super(file, folder, rootPath);
    }
    public List listFolders(String top) throws Exception{
        List L;
        String[] list;
        String topName;
        String dir;
        if(top==null){
            dir=currentPath;
            int index=dir.lastIndexOf(separator);
            // The title is the last path segment; a path whose only separator is at index 0 keeps
            // the whole path as the title.
            if(index>0){
                topName=dir.substring(index+1);
            }else{
                topName=dir;
            }
        }else{
            dir=currentPath+separator+top;
            topName=top;
        }
        list=f.list(dir+separator);
        L = new List(topName,List.IMPLICIT);
        // The parent entry is offered everywhere except at the root itself.
        if(dir.compareTo(rootPath)!=0){
            L.append(parentName,null);
        }
        if(list==null){
            return L; // no file
        }
        for(int j=0;j<list.length;j++){
            L.append(list[j],null);
        }
        return L;
    }
    public List listFiles(String top) throws Exception{
        List L;
        if(top==null){
            currentPath=rootPath;
            L=listFolders(null);
        }else if(top.compareTo(parentName)==0){
            int index=currentPath.lastIndexOf(separator);
            // Drops the last segment, so a/b/c becomes a/b; a path with no separator past index 0
            // stays unchanged.
            if(index>0){
                currentPath=currentPath.substring(0,index);
            }
            L=listFolders(null);
        }else{
            // listFolders runs before currentPath is extended, so if listing throws, the path
            // stays where it was.
            L=listFolders(top);
            currentPath+=separator+top;
        }
        return L;
    }
    public int readBytes(byte [] buffer,int offset,String fileName) throws Exception{
        int bp;
        int fd;
        String name;
        int len;
        name=currentPath+separator+fileName;
        fd=f.open(name);
        try{
            len=f.length(fd);
            // read may return fewer bytes than asked, so the loop keeps asking for the rest. With
            // length 10 and a first read of 6, the next read asks for 4 at offset+6. buffer must
            // hold offset+length bytes.
            for(bp=0;bp!=len;){
                bp+=f.read(fd,buffer,bp+offset,len-bp);
            }
        }finally{
            f.close(fd);
        }
        return len;
    }
    public void writeBytes(byte [] buffer,int offset,int len,String name) throws Exception{
        int bp;
        int fd;
        fd=f.open(name);
        try{
            for(bp=0;bp!=len;){
                bp+=f.write(fd,buffer,bp+offset,len-bp);
            }
        }finally{
            f.close(fd);
        }
    }
}
