/*
 * Turns each Commons Net copy-stream callback into one debug log line. The event form unpacks
 * itself into the three-number form, so both callbacks share one formatting path.
 */
package net.dortatra.tools.ftp;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a transfer's progress against the total size set before it starts.
 */
public class MCopyStreamListener implements CopyStreamListener {

	private final Logger log = LoggerFactory.getLogger(MCopyStreamListener.class);

	private long totalSize;

	@Override
	public void bytesTransferred(CopyStreamEvent event) {
		bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
	}

	@Override
	public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
		// The percent uses the stored total, not streamSize, with integer division: 150 of 600
		// bytes logs 25. A total left at 0 logs 100 rather than dividing by zero.
		log.debug("已传输{}/{}字节({}%)", new Object[] { totalBytesTransferred, totalSize,
				totalSize > 0 ? totalBytesTransferred * 100 / totalSize : 100 });
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
}
