package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class ResultSubmitter implements Runnable
{
    private LogScreen screen;
    private String[] results;

    public ResultSubmitter(LogScreen screen, String[] results)
    {
        this.screen = screen;
        this.results = results;
    }

    /**
     * Any throwable reports completion with that error; a normal run reports null from inside
     * sendResults.
     */
    public final void run()
    {
        try
        {
            sendResults();
        }
        catch (Throwable t)
        {
            screen.onSendFinished(t);
        }
    }

    private void sendResults()
    {
        HttpConnection conn = null;
        DataOutputStream out = null;
        // Without a service URL nothing is sent, and completion is still reported with null.
        if (AppConfig.getServiceUrl() == null)
        {
            screen.println("[SYSTEM] Server is not configured!");
            screen.onSendFinished(null);
            return;
        }
        try
        {
            conn = HttpUtil.openConnection(AppConfig.getServiceUrl());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Ralvenia-Client-Version", AppConfig.getClientVersion());
            out = new DataOutputStream(conn.openOutputStream());
            StringBuffer buff = new StringBuffer();
            // Body: a header line, then one line per non-null result prefixed with its index, e.g.
            // "3 text".
            buff.append("Client Version: " + AppConfig.getClientVersion() + "\r\n");
            buff.append("Logger Names: ");
            buff.append(AppConfig.getClientId());
            out.write((buff.toString()).getBytes());
            out.write('\n');
            buff.setLength(0);
            for (int i = 0, len = results.length; i < len; i++)
            {
                String result = results[i];
                if (result != null)
                {
                    buff.append(i);
                    buff.append(" ");
                    buff.append(result);
                    out.write((buff.toString()).getBytes());
                    out.write('\n');
                    buff.setLength(0);
                }
            }
            out.flush();
        }
        catch (IOException ex)
        {
            // IO errors are only printed on the screen, and completion is still reported with null
            // below.
            screen.println("[SYSTEM] Error sending results to server");
        }
        finally
        {
            // The stream is closed before the connection; close errors are printed and ignored.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        screen.onSendFinished(null);
    }
}
