-- Map font glyphs (asset fonts.db): gzip'd glyph ranges keyed by their first code point. MapStore
-- opens it at start; with no rows getGlyphs returns null.
CREATE TABLE glyphs (first INTEGER PRIMARY KEY, data BLOB);
