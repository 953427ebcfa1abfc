/*
 * Keeps one designer message console and its output stream in static fields, which the Log4j
 * appender shares; both are created lazily and the console view is shown. When that console is
 * removed from the console manager, a listener clears both fields and closes the old stream. The
 * next show then builds a fresh console, and the appender drops output in the meantime.
 */
package dravedor.gdt.designer.plugin;

import dravedor.gdt.designer.utils.Images;

import java.io.IOException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleListener;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class DesignerConsoleFactory implements IConsoleFactory {

    private static final String DESIGNER_CONSOLE_NAME = "DravedorDesigner";
    /**
     * Null until the first showConsole and again after the console is removed;
     * DesignerConsoleLog4jAppender reads this field directly.
     */
    static MessageConsole designerConsole = null;
    static MessageConsoleStream designerConsoleStream = null;

    @Override
    public void openConsole() {
        showConsole();
    }

    public static void showConsole() {
        IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
        // Creation, registration and listener setup run only while no console exists, so repeated
        // calls reuse the same console and add no second listener.
        if(designerConsole == null)  {
            ImageDescriptor myImageDescriptor = ImageDescriptor.createFromImage(Images.getImage("/logo_small.png"));
            designerConsole = new MessageConsole(DESIGNER_CONSOLE_NAME, myImageDescriptor);
            designerConsoleStream = designerConsole.newMessageStream();
            consoleManager.addConsoles(new IConsole[]{designerConsole});

            // 控制台关闭后重新设置 console
            consoleManager.addConsoleListener(new IConsoleListener() {
                @Override
                public void consolesRemoved(IConsole[] consoles) {
                    if(consoles == null || consoles.length == 0) {
                        return;
                    }
                    for(IConsole console : consoles) {
                        // Matching is by console name, so any removed console named
                        // "DravedorDesigner" resets both fields and the next showConsole creates a
                        // new console.
                        if(DESIGNER_CONSOLE_NAME.equals(console.getName())) {
                            // The stream is kept in a local before the fields are cleared so it
                            // can still be closed; the appender checks for both null and closed,
                            // so either state stops its writes.
                            MessageConsoleStream oldStream = designerConsoleStream;
                            designerConsole = null;
                            designerConsoleStream = null;
                            // The listener removes itself, because a new one is added with each
                            // new console.
                            ConsolePlugin.getDefault().getConsoleManager().removeConsoleListener(this);
                            if(oldStream != null) {
                                try {
                                    oldStream.close();
                                } catch (IOException e) {
                                    // the console is already gone
                                }
                            }
                        }
                    }
                }

                @Override
                public void consolesAdded(IConsole[] consoles) {
                }
            });
        }
        consoleManager.showConsoleView(designerConsole);
    }
}
