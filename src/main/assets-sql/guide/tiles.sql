-- Map tiles of the bundled guide (asset guide/tiles.db), MBTiles layout. The world guide reads no
-- tiles from it (MapStore opens tiles.db only for a non-world bundled guide), but the installer
-- copies it, so it ships with the tables and no rows.
CREATE TABLE map (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_id TEXT);
CREATE TABLE images (tile_id TEXT, tile_data BLOB);
CREATE UNIQUE INDEX map_index ON map (zoom_level, tile_column, tile_row);
