package dratetro;

import dratetro.TextLayout.TextLine;

/**
 * Layout steps that the page writer calls through PageLayoutAnalyzer.options.
 */
public final class LayoutOptions {
	/**
	 * Drops a line's leading visible spaces, by the same rule the analyzer uses on its own lines.
	 */
	public final void trimLineLeadingSpaces(TextLine line) {
		PageLayoutAnalyzer.trimLineLeadingSpaces(line);
	}
}
