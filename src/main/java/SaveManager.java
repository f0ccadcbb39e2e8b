/*
 * Persists game state in record 1 of an RMS record store: save has the game screen write its state
 * into a byte array, and load hands those bytes back to it, or asks it to reset when the store is
 * empty. It also shows modal confirm, notice, info and text-input screens, and its commandAction
 * returns the display to the game screen when their OK or Cancel command is chosen. Which of
 * inputBox, confirmForm and noticeForm is non-null decides how a command is handled, so each show
 * method leaves its field set until a command clears it. saveFile writes raw bytes through the
 * optional file API, whose presence the constructor probes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveManager implements CommandListener
{
    private JumperGame gameScreen;
    private Main midlet;
    /**
     * True when the FileConnection class can be loaded; saveFile itself does not read it.
     */
    public boolean fileApiSupported;

    TextBox inputBox;

    Form confirmForm;

    Form noticeForm;

    Form infoForm;

    /**
     * okCommand and cancelCommand are replaced by each show method, and commandAction compares by
     * identity, so only the commands of the most recently shown screen match.
     */
    Command okCommand;

    Command cancelCommand;

    public String recordName; // name of the rms store

    public SaveManager(Main midlet, JumperGame gameScreen)
    {
        this.midlet = midlet;
        this.gameScreen = gameScreen;
        recordName = "rms_name";

        fileApiSupported = true;
        try
        {
            // Loading the class by name detects the optional JSR-75 file API;
            // ClassNotFoundException means it is absent.
            Class.forName("javax.microedition.io.file.FileConnection");
        }
        catch (ClassNotFoundException e)
        {
            fileApiSupported = false;
        }
    }

    public final void commandAction(Command c, Displayable s)
    {
        // Checked in this order: input box, confirm form, then notice form; in each branch OK and
        // Cancel both return to the game screen and clear the field, which is what lets the next
        // branch take over.
        if (inputBox != null)
        {
            if (c == okCommand)
            { // confirm go back to game
                Display.getDisplay(midlet).setCurrent(gameScreen);
                inputBox = null;
            }
            if (c == cancelCommand)
            { // don't do anything. go back to the game
                Display.getDisplay(midlet).setCurrent(gameScreen);
                inputBox = null;
            }
        }
        else if (confirmForm != null)
        {
            if (c == okCommand)
            { // confirm go back to game
                Display.getDisplay(midlet).setCurrent(gameScreen);
                confirmForm = null;
            }
            if (c == cancelCommand)
            { // don't do anything. go back to the game
                Display.getDisplay(midlet).setCurrent(gameScreen);
                confirmForm = null;
            }
        }
        else if (noticeForm != null)
        {
            if (c == cancelCommand)
            { // don't do anything. go back to the game
                Display.getDisplay(midlet).setCurrent(gameScreen);
                noticeForm = null;
            }
        }
    }

    private final void callPhone(String tel)
    {
        try
        {
            // platformRequest returns true when the MIDlet must exit before the request can run,
            // so only then is the game loop flag cleared and the app paused.
            if (midlet.platformRequest("tel:" + tel))
            {
                gameScreen.running = false;
                midlet.pauseApp();
            }
        }
        catch (ConnectionNotFoundException e)
        {
        }
    }

    private final void openUrl(String url)
    {
        try
        {
            if (midlet.platformRequest(url))
            {
                gameScreen.running = false;
                midlet.pauseApp();
            }
            // These lines run whether or not the request needed the MIDlet to exit, so any call
            // that does not throw stops the game loop and pauses.
            gameScreen.running = false;
            midlet.pauseApp();
        }
        catch (ConnectionNotFoundException e)
        {
        }
        catch (SecurityException e)
        {
        }
    }

    public void load()
    {
        try
        {
            // read from persistent storage
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            // Only record 1 is used; RMS gives the first added record id 1, which save relies on
            // as well.
            if (rs.getNumRecords() > 0)
            { // load data, record 1
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                // The bytes are those save produced through writeState, so readState has to read
                // them back in the same order.
                gameScreen.readState(dis);
                dis.close();
                bis.close();
            }
            else
            { // initialize from scratch
                // An empty or newly created store means nothing has been saved, so the game's own
                // reset runs instead.
                gameScreen.resetState();
            }
            rs.closeRecordStore();
        }
        catch (IOException e)
        {
            // ignore...?
        }
        catch (RecordStoreException e)
        {
            // ignore...?
        }
    }

    public void save()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // writeState receives dos and returns a stream that is closed at once; the saved bytes
            // are whatever has reached bos at that point.
            gameScreen.writeState(dos).close();
            byte[] data = bos.toByteArray();
            bos.close();

            // setRecord overwrites record 1 in place and addRecord creates it on the first save,
            // so this method keeps the store at a single record.
            if (rs.getNumRecords() > 0)
            { // save data, replace record 1
                rs.setRecord(1, data, 0, data.length);
            }
            else
            { // save data, add record 1
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (IOException e)
        {
            // ignore...?
        }
        catch (RecordStoreException e)
        {
            // ignore...?
        }
    }

    public void showConfirm(final String title, final String msg, final String value)
    {
        confirmForm = new Form(title);
        // msg, a space and value are appended as three separate string items.
        confirmForm.append(msg);
        confirmForm.append(" ");
        confirmForm.append(value);
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        confirmForm.addCommand(okCommand);
        confirmForm.addCommand(cancelCommand);
        confirmForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(confirmForm);
    }

    public void showNotice(final String title, final String msg, final String value)
    {
        noticeForm = new Form(title);
        noticeForm.append(msg);
        noticeForm.append(" ");
        noticeForm.append(value);
        // Only Cancel is offered, matching the noticeForm branch of commandAction, which ignores
        // OK.
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        noticeForm.addCommand(cancelCommand);
        noticeForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(noticeForm);
    }

    private void showInfo(final String title, final String msg, final String value)
    {
        infoForm = new Form(title);
        infoForm.append(msg);
        infoForm.append(" ");
        infoForm.append(value);
        // The info form gets no commands or listener; only updateInfo takes it down.
        Display.getDisplay(midlet).setCurrent(infoForm);
    }

    private final void updateInfo(final String info, final int x, final int y)
    {
        // Example: updateInfo(text, 240, 320) on a 240x320 screen shows the form once, later calls
        // find infoForm set and do nothing, and after a change to 320x240 the game screen is
        // restored.
        if (gameScreen.screenWidth == x
                && gameScreen.screenHeight == y)
        {
            if (infoForm == null)
            {
                showInfo("", info, "");
            }
        }
        else
        {
            if (infoForm != null)
            {
                Display.getDisplay(midlet).setCurrent(gameScreen);
                infoForm = null;
            }
        }
    }

    public void showInput(final String title, final String msg,
            final int maxSize, final int constraints)
    {
        // TextBox throws IllegalArgumentException if msg is longer than maxSize or breaks the
        // constraints; msg becomes the editable initial text.
        inputBox = new TextBox(title, msg, maxSize, constraints);
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(cancelCommand);
        inputBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(inputBox);
    }

    // Запись данных в файл. (возвращает true если запись успешна.)
    public final boolean saveFile(final String path, final byte[] data)
    {
        FileConnection fc = null;
        OutputStream os = null;
        try
        {
            fc = (FileConnection) Connector.open("file:///" + path,
                    Connector.READ_WRITE);
            if (!fc.exists())
                // создать файл если он не существует
                fc.create();
            else
                // или если файл существует, то обрезать его размер.
                fc.truncate(0);
            os = fc.openOutputStream();

            os.write(data);
            os.flush();
            // The notice replaces the current screen, and its Cancel returns to the game through
            // commandAction.
            showNotice("File Saved", "File path: \"" + path + "\"", "");
            return true;
        }
        catch (ConnectionNotFoundException e)
        {
            return false;
        }
        catch (IOException e)
        {
            // Only IO errors reach the user, as a text box holding the message; the other failures
            // just return false.
            showInput("Error", e.getMessage(), 1000, TextField.ANY);
            return false;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        catch (SecurityException e)
        {
            return false;
        }
        finally
        {
            //закрытие соединения
            try
            {
                // Runs on every return path, the successful one included; a failure while closing
                // opens an error text box that replaces the saved-file notice.
                if (os != null) os.close();
                if (fc != null) fc.close();
            }
            catch (Exception e)
            {
                showInput("Error", e.getMessage(), 1000, TextField.ANY);
            }
        }
    }
}

// vim: et ts=4 sts=4 sw=4
