/*
 * Represents an image held on the server. It keeps only width, height and MIME type locally and
 * fetches the picture from the stored URL when a Bitmap is requested. The returned task sends a
 * new request on each andThen, accepts JPEG 2000 or JPEG, and passes the bitmap from the response
 * part to the success handler. Any other requested type gets null.
 */
package nl.galtatia.iddoc.connector.model;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.URL;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.response.BitmapResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

public class ClientServerImage extends Image {
	private ConnectorConfiguration configuration;
	private URL url;

	public ClientServerImage(ConnectorConfiguration configuration, int width, int height, String mimeType, URL url) {
		// Only metadata goes to the superclass; the pixels are fetched from url on request.
		super(width, height, mimeType);

		this.configuration = configuration;
		this.url = url;
	}

	@Override
	public <T> Completable<T> getImage(Class<T> type) {
		if (type.equals(Bitmap.class)) {
			return new ImageBitmapTask<T>(type);
		}
		return null;
	}

	private class ImageBitmapTask<T> implements Completable<T> {
		boolean cancelled = false;
		final Class<T> imageClass;

		private ImageBitmapTask(Class<T> type) {
			imageClass = type;
		}

		@Override
		public void andThen(final SuccessHandler<T> successHandler, final ErrorHandler errorHandler) {
			try {
				// Each call builds and executes a fresh request, so calling andThen twice
				// downloads the image twice.
				HttpRequest request = new HttpRequest(url, configuration, new String[]{"image/jp2", "image/jpeg2000", "image/jpeg"});
				request.execute().andThen(new SuccessHandler<MimeResponsePart>() {
					@Override
					public void onSuccess(MimeResponsePart part) {
						// Once cancelled, the success handler is skipped and no error is reported.
						// A part that is not a bitmap is reported to the error handler.
						if (!cancelled && part instanceof BitmapResponsePart) {
							BitmapResponsePart bitmapResponsePart = (BitmapResponsePart)part;
							if (imageClass.equals(Bitmap.class)) {
								successHandler.onSuccess((T)bitmapResponsePart.getImage());
							}
						} else if (!cancelled) {
							errorHandler.onError(new IOException("Response part is not a bitmap"));
						}
					}
				}, errorHandler);
			} catch(IOException e) {
				errorHandler.onError(e);
			}
		}

		@Override
		public void cancel() {
			// This only suppresses handler calls for a response that arrives later. The request
			// keeps running, and its failures still reach the error handler.
			cancelled = true;
		}
	}
}
