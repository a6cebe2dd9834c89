-- World map tiles for zoom 0-7 (asset world_0_7.db), MBTiles layout (TMS rows, gzip'd vector
-- tiles). MapStore opens it at start; with no rows every tile lookup is a miss.
CREATE TABLE map (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_id TEXT);
CREATE TABLE images (tile_id TEXT, tile_data BLOB);
CREATE UNIQUE INDEX map_index ON map (zoom_level, tile_column, tile_row);
