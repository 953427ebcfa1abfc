/*
 * Routes Log4j output byte by byte into the designer console stream through an OutputStream
 * wrapper; while no console exists or its stream is closed, the bytes are silently discarded.
 */
package dravedor.gdt.designer.plugin;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.WriterAppender;

public class DesignerConsoleLog4jAppender extends WriterAppender {

    public DesignerConsoleLog4jAppender() {
        this.setWriter(createWriter(new OutputStream(){
            @Override
            public void write(int b) throws IOException {
                if(DesignerConsoleFactory.designerConsoleStream != null && !DesignerConsoleFactory.designerConsoleStream.isClosed()) {
                    DesignerConsoleFactory.designerConsoleStream.write(b);
                }
            }
        }));
    }

}
