/*
 * Range with a start, an end, a current value that starts at the given default, and an enabled
 * flag.
 */
package app.data;

public class Span {
	public int start = 0;
	public int end = 0;
	public int value = 0;
	public boolean enabled;

	public Span(int start, int end, int def, int min, int max, boolean enabled) {
		this.start = start;
		this.end = end;
		this.value = def;
		this.enabled = enabled;
	}
}
