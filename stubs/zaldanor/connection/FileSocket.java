// Stand-in for zaldanor.connection.FileSocket (outside printer library): "print to file"; open() creates or truncates the file,
// and every byte printed goes into it unbuffered.
package zaldanor.connection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSocket extends OutputStreamSocket {

    private final File file;

    public FileSocket(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public void open() throws IOException {
        close();
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        out = new FileOutputStream(file);
    }
}
