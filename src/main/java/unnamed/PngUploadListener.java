/*
 * Shows a wait message when loading starts and hides progress on a result or error. upload() posts
 * the first PNG in the vector to the request's URI. On HTTP 200 it reads the reply into a
 * Document. Each ReferenceBinder child of the form item applies that document, and if any reports
 * a change, the page controller's flags are set and dispatched.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class PngUploadListener implements LoadListener
{
	private Vector imageData;
	public PageContext page;
	public FormSubmitItem context;

	public PngUploadListener(FormSubmitItem context, PageContext page, Vector png)
	{
		this.page = page;
		imageData = png;
		this.context = context;
	}

	public final void onLoadStarted(TypedKey p)
	{
		PageEngine.getHost().showMessage("Please wait");
	}

	public final void onResult(Object result, TypedKey p)
	{
		PageEngine.getHost().hideProgress();
	}

	public final void onError(TypedKey p)
	{
		PageEngine.getHost().hideProgress();
	}

	public final void onFinished()
	{
	}

	public final Object upload(HttpRequest request)
	{
		// Only the first vector element is sent. The returned object carries no data, and I/O
		// errors stay inside sendPng.
		sendPng(request.getUri(), (byte[]) imageData.firstElement());
		return new Object();
	}

	/** Загружаем PNG-файл на сервер и читаем ответ */
	private void sendPng(Uri uri, byte[] png)
	{
		StreamConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		try
		{
			uri.setStrictMode(false);
			conn = PageEngine.session.open(uri);
			out = PageEngine.session.openOutput(conn, null, "image/png", -1);
			out.write(png, 0, png.length);
			// The connection is cast to HttpConnection. A reply other than 200 is not read.
			if (((HttpConnection) conn).getResponseCode() == HttpConnection.HTTP_OK)
			{
				in = conn.openDataInputStream();
				parseResponse(in);
			}
		}
		catch (IOException ioe)
		{
		}
		finally
		{
			// Each close has its own try, so a failure on one stream still lets the other stream
			// and the connection close.
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
			}
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			}
			HttpConnector.closeQuietly(conn);
		}
	}

	/**
	 * Разбираем полученный ответ
	 * @param in
	 */
	private void parseResponse(InputStream in)
	{
		Document result = new Document(page.factory);
		StreamTreeReader read = new StreamTreeReader();
		Node caret = null;
		result.setStrict(true);
		try
		{
			read.read(result, in);
		}
		catch (Exception scx)
		{
			// A reply that fails to parse leaves the form unchanged.
			return;
		}
		int updated = 0;
		// All binders in this pass share the one fix table.
		Hashtable fix = new Hashtable();
		caret = context.getFirstChild();
		while (caret != null)
		{
			if (caret instanceof ReferenceBinder)
			{
				ReferenceBinder ref = (ReferenceBinder) caret;
				if (ref.apply(result, fix))
					updated++;
			}
			caret = caret.getNext();
		}
		// Flags are dispatched at most once per reply, and only when at least one binder changed
		// something.
		if (updated > 0)
		{
			DependencyResolver ctx = page.getController();
			ctx.setPhaseFlags(true);
			ctx.dispatchFlags();
		}
	}
}
