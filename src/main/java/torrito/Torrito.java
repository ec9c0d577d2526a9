package torrito;

import java.io.OutputStream;

/**
 * A converter that a host drives: Init with a source, a destination and a log, then Run.
 */
public interface Torrito
{
	void Init(String source, String destination, OutputStream log) throws Exception;

	/**
	 * Call only after Init; an implementation may refuse a run before Init or after finishing.
	 */
	void Run() throws Exception;

	boolean isFinished();

	void Gui();

	String getName();

	boolean hasGui();

	String getDescription();
}
