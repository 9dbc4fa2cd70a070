/*
 * A Form that shows one of two texts read in order from /help.bin: the first when battleHelp is
 * true, otherwise the second. Its Back command makes the owning GameScreen current again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HelpForm extends Form implements CommandListener {
    
    public Command backCommand = new Command("返回", Command.BACK, 2);
    public String secondText;
    public String primaryText;
    
    public GameScreen owner;
    public HelpForm(GameScreen owner, boolean battleHelp) {
        super("");
        this.owner=owner;
        setCommandListener(this);
        addCommand(backCommand);
                InputStream in;
                DataInputStream dis;
                try{
                    in = this.getClass().getResourceAsStream("/help.bin");
                    dis = new DataInputStream(in);
                    primaryText=dis.readUTF();
                    secondText=dis.readUTF();
                    dis.close();
                }catch(Exception e){
                    System.out.println("help:"+e);
                }
                finally{
                    // Runs even when reading failed, so the text appended is whichever string was
                    // read by then.
                    if(battleHelp){
                        append(primaryText);
                    }
                    else{
                        append(secondText);
                    }
                }
    }
    public final void commandAction(Command c, Displayable d) {
        if(c==backCommand){
            Display.getDisplay(owner.midlet).setCurrent(owner);
        }
    }
}
