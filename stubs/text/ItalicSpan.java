// Stand-in for a media3 custom text span (renamed) that carries no data.
package text;

public final class ItalicSpan {
}
