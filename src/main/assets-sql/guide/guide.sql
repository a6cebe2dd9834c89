-- The bundled world guide (asset guide/guide.db), in its plainest working form: the world root,
-- one country (Lindoria), one city (Port Amsel) and a few places, categories, sections, tours, a
-- phrasebook and search terms. Made into a database by build/android.sh with the sqlite3 CLI.
-- Every name and text here is made up. The root Location _id equals the guide id ("world").
PRAGMA foreign_keys = OFF;
BEGIN;

-- Locations. Location_Stub has the same columns and rows (the world guide reads stubs for
-- getSlimLocation, the country list, search of locations and parents).
CREATE TABLE Location (
  _id TEXT PRIMARY KEY, parent TEXT, name TEXT, intro TEXT, description TEXT, article TEXT,
  article_id TEXT, loctype TEXT, score REAL, snippet TEXT, has_image INTEGER, lat REAL, lng REAL,
  path TEXT, search TEXT, timezone TEXT, currency TEXT, country_id TEXT,
  has_destinations INTEGER, is_compact INTEGER, is_country INTEGER,
  intro_equals_description INTEGER, around_map_height INTEGER, around_map_width INTEGER,
  around_min_tilex INTEGER, around_min_tiley INTEGER);

INSERT INTO Location VALUES
('world', NULL, 'World', 'Travel guides to the places in this app.',
 '<p>Pick a country to find its cities, sights, places to eat and places to stay.</p>', NULL,
 'art_world', 'world', 100, 'All guides', 0, 20.0, 0.0, 'world', 'world', 'UTC', NULL, NULL,
 1, 0, 0, 0, 0, 0, 0, 0),
('Lindoria', 'world', 'Lindoria', 'A small coastal country of dunes, harbours and islands.',
 '<p>Lindoria lies along a low sandy coast. Most visitors come for the harbour towns, the long beaches and the ferries to the dune islands.</p><p>Summers are warm and dry; spring and autumn are quiet and mild.</p>',
 NULL, 'art_Lindoria', 'country', 80, 'Dunes, harbours and islands', 1, 42.60, 4.50, 'world/Lindoria',
 'lindoria', 'Europe/Paris', 'EUR', 'Lindoria', 1, 0, 1, 0, 0, 0, 0, 0),
('Port_Amsel', 'Lindoria', 'Port Amsel',
 'An old fishing harbour with a lighthouse, a lively quay and good seafood.',
 '<p>Port Amsel grew around its harbour, and the harbour is still the heart of the town. The quay is lined with fish restaurants, the old customs house is now a museum, and the lighthouse on the pier gives the best view of the coast.</p><p>The town is small enough to see on foot in a day.</p>',
 NULL, 'art_Port_Amsel', 'city', 70, 'Harbour town with a lighthouse', 1, 42.90, 4.90,
 'world/Lindoria/Port_Amsel', 'port amsel', 'Europe/Paris', 'EUR', 'Lindoria', 0, 0, 0, 0,
 8, 8, 8411, 6022);

CREATE TABLE Location_Stub AS SELECT * FROM Location;

-- Categories. Activity_Feature.activity_id refers to Activity._id (not to activity_id).
CREATE TABLE Activity (
  _id TEXT PRIMARY KEY, activity_id TEXT, locid TEXT, name TEXT, short_name TEXT, score REAL,
  type TEXT, snippet TEXT, seasons_bitset INTEGER, has_description INTEGER, icon TEXT,
  description TEXT, parent TEXT, article_id TEXT);

INSERT INTO Activity VALUES
('1', 'sightseeing', 'Port_Amsel', 'Sightseeing', 'sights', 90, 'do_and_see', 'The lighthouse and the old harbour', 0, 0, 'sightseeing', NULL, NULL, NULL),
('2', 'eatingout', 'Port_Amsel', 'Eating out', 'eating out', 80, 'do_and_see', 'Fish on the quay', 0, 0, 'eatingout', NULL, NULL, NULL),
('3', 'hotels', 'Port_Amsel', 'Hotels', 'hotels', 70, 'do_and_see', 'Sleep by the sea', 0, 0, 'hotels', NULL, NULL, NULL),
('4', 'tours', 'Port_Amsel', 'Tours', 'tours', 60, 'do_and_see', 'Walks and boat trips', 0, 0, 'tours', NULL, NULL, NULL),
('5', 'museums', 'Port_Amsel', 'Museums', 'museums', 50, 'do_and_see', 'Harbour history', 0, 0, 'museums', NULL, NULL, NULL),
('6', 'gettingaround', 'Port_Amsel', 'Getting around', 'getting around', 40, 'practical', 'On foot, by bus and by ferry', 0, 1, 'gettingaround',
 '<p>The old town is small and best seen on foot. Bus line 2 runs from the station along the quay to the pier every 20 minutes. Ferries to the dune islands leave from the north quay.</p>', NULL, 'art_Port_Amsel_gettingaround'),
('7', 'money', 'Port_Amsel', 'Money and costs', 'money', 30, 'practical', 'Euro, cards and tipping', 0, 1, 'money',
 '<p>Lindoria uses the euro. Cards are taken almost everywhere; small cafes may want cash. Rounding up the bill is the usual tip.</p>', NULL, 'art_Port_Amsel_money'),
('8', 'history', 'Port_Amsel', 'History', 'history', 20, 'background', 'From fishing village to harbour town', 0, 1, 'history',
 '<p>Fishermen settled the sandy point in the middle ages. The customs house was built when the harbour became a trading port, and the lighthouse followed a century later.</p>', NULL, NULL),
('9', 'culture', 'Port_Amsel', 'Culture', 'culture', 15, 'background', 'Boats, nets and festivals', 0, 1, 'culture',
 '<p>Life in Port Amsel still follows the boats. Each August the harbour is lit with lanterns for a night of music on the quay.</p>', NULL, NULL),
('10', 'romantic', 'Port_Amsel', 'A romantic evening', 'romantic', 10, 'suggestion', 'Sunset at the pier, dinner on the quay', 0, 0, 'romantic', NULL, NULL, NULL),
('11', 'badge-Book_in_advance', 'Port_Amsel', 'Book in advance', 'booking ahead', 5, 'badge', NULL, 0, 0, NULL, NULL, NULL, NULL),
('12', 'cuisine-Seafood', 'Port_Amsel', 'Seafood', 'seafood', 9.95, 'cuisine', NULL, 0, 0, NULL, NULL, NULL, NULL),
('13', 'supertag-Landmark', 'Port_Amsel', 'Landmarks', 'landmark', 9, 'supertag', NULL, 0, 0, NULL, NULL, NULL, NULL),
('14', 'destinations', 'Lindoria', 'Destinations', 'destinations', 90, 'do_and_see', 'Towns and islands', 0, 0, 'destinations', NULL, NULL, NULL),
('15', 'gettingthere', 'Lindoria', 'Getting there', 'getting there', 40, 'practical', 'By train, plane or ferry', 0, 1, 'gettingthere',
 '<p>Trains from the north reach Port Amsel in a few hours. The nearest airport is an hour inland, with buses to the coast.</p>', NULL, 'art_Lindoria_gettingthere'),
('16', 'history', 'Lindoria', 'History', 'history', 20, 'background', 'A coast of traders', 0, 1, 'history',
 '<p>The Lindorian coast was a string of fishing villages until trade made its harbours rich.</p>', NULL, NULL),
('17', 'topattractions', 'Port_Amsel', 'Top attractions', 'top', 95, 'do_and_see', 'The best of Port Amsel', 0, 0, 'sightseeing', NULL, NULL, NULL);

CREATE TABLE Activity_Feature (
  activity_id TEXT, score REAL, poi_id TEXT, loc_id TEXT, tour_id TEXT, html_id TEXT,
  parent TEXT);

INSERT INTO Activity_Feature VALUES
('17', 9.5, 'poi_lighthouse', NULL, NULL, NULL, 'Port_Amsel'),
('17', 8.0, 'poi_customs', NULL, NULL, NULL, 'Port_Amsel'),
('1', 9.5, 'poi_lighthouse', NULL, NULL, NULL, 'Port_Amsel'),
('1', 8.0, 'poi_customs', NULL, NULL, NULL, 'Port_Amsel'),
('2', 8.8, 'poi_netloft', NULL, NULL, NULL, 'Port_Amsel'),
('2', 7.2, 'poi_mole', NULL, NULL, NULL, 'Port_Amsel'),
('3', 8.6, 'poi_anker', NULL, NULL, NULL, 'Port_Amsel'),
('3', 7.9, 'poi_dune', NULL, NULL, NULL, 'Port_Amsel'),
('4', 8.0, NULL, NULL, 'tour_harbour_walk', NULL, 'Port_Amsel'),
('4', 7.0, NULL, NULL, 'tour_island_boat', NULL, 'Port_Amsel'),
('5', 8.5, 'poi_customs', NULL, NULL, NULL, 'Port_Amsel'),
('8', 6.0, NULL, NULL, NULL, 'Port_Amsel_History', 'Port_Amsel'),
('10', 7.0, 'poi_netloft', NULL, NULL, NULL, 'Port_Amsel'),
('10', 6.0, 'poi_lighthouse', NULL, NULL, NULL, 'Port_Amsel'),
('11', 6.0, 'poi_netloft', NULL, NULL, NULL, 'Port_Amsel'),
('12', 9.95, 'poi_netloft', NULL, NULL, NULL, 'Port_Amsel'),
('13', 9.0, 'poi_lighthouse', NULL, NULL, NULL, 'Port_Amsel'),
('14', 9.0, NULL, 'Port_Amsel', NULL, NULL, 'Lindoria');

-- Places. No activity_id column: the code joins Poi with Activity_Feature and selects a bare
-- activity_id (hasPoisWithIntroForActivity), and Poi finds its activity through
-- getMostPopularActivityForPoi when the column is absent.
CREATE TABLE Poi (
  _id TEXT PRIMARY KEY, locid TEXT, lat REAL, lng REAL, name TEXT, intro TEXT, description TEXT,
  article TEXT, snippet TEXT, address TEXT, price TEXT, min_price REAL, min_price_currency TEXT,
  score REAL, booking_review_score REAL, booking_review_count INTEGER, opening_hours TEXT,
  is_suggestable INTEGER, has_image INTEGER, is_generated_content INTEGER,
  intro_equals_description INTEGER, facebookid TEXT, booking_url TEXT, booking_id TEXT,
  poitype TEXT, icon TEXT, best_picture TEXT, poi_supertag TEXT,
  geocell_50000 INTEGER);

INSERT INTO Poi VALUES
('poi_lighthouse', 'Port_Amsel', 42.8952, 4.9071, 'Harbour Lighthouse',
 'A white lighthouse at the end of the pier, open for the climb to the lamp room.',
 '<p>The lighthouse stands at the end of the long stone pier. 112 steps lead up to the lamp room and a gallery with a view over the harbour, the town and the dune islands.</p><p>Come an hour before sunset.</p>',
 NULL, 'Climb to the lamp room', 'Pier Road 1', NULL, 6, 'EUR', 9.5, 0, 0, '10:00-18:00',
 1, 1, 0, 0, NULL, NULL, NULL, 'lighthouse', 'sightseeing', NULL,
 'supertag-Landmark', 1845775681),
('poi_customs', 'Port_Amsel', 42.9018, 4.8985, 'Old Customs House Museum',
 'The harbour museum in the old customs house, with ship models and old maps.',
 '<p>Ship models, nets, old sea charts and the customs ledgers of the trading port fill three floors of the old customs house.</p>',
 NULL, 'Ship models and sea charts', 'Quay Street 12', NULL, 5, 'EUR', 8.0, 0, 0,
 'Tue-Sun 10:00-17:00', 1, 0, 0, 0, NULL, NULL, NULL, 'museum', 'museums', NULL,
 NULL, 1845875680),
('poi_netloft', 'Port_Amsel', 42.8989, 4.9032, 'The Net Loft',
 'Grilled fish straight from the boats, served upstairs in an old net loft on the quay.',
 '<p>The menu follows the morning catch. Tables by the windows look over the boats; book one for the evening.</p>',
 NULL, 'Seafood on the quay', 'Quay Street 3', '$$', 25, 'EUR', 8.8, 0, 0, '12:00-22:00',
 1, 1, 0, 0, NULL, NULL, NULL, 'restaurant', 'eatingout', NULL, NULL, 1845825681),
('poi_mole', 'Port_Amsel', 42.9007, 4.9011, 'Cafe Mole',
 'A small cafe on the harbour wall for coffee, cake and sandwiches.',
 'A small cafe on the harbour wall for coffee, cake and sandwiches.',
 NULL, 'Coffee on the harbour wall', 'Harbour Wall 7', '$', 8, 'EUR', 7.2, 0, 0, '08:00-18:00',
 1, 0, 0, 1, NULL, NULL, NULL, 'cafe', 'eatingout', NULL, NULL, 1845825680),
('poi_anker', 'Port_Amsel', 42.9023, 4.8962, 'Hotel Ankerplatz',
 'A quiet hotel on the square behind the quay, with sea-view rooms on the top floor.',
 '<p>Forty rooms around a courtyard, breakfast on the terrace and bicycles to borrow.</p>',
 NULL, 'Rooms by the harbour', 'Anchor Square 5', '$$$', 95, 'EUR', 8.6, 8.6, 412, NULL,
 1, 1, 0, 0, NULL, 'http://hotels.example/hotel/100001', 'bkn__100001', 'hotel', 'hotels',
 NULL, NULL, 1845875680),
('poi_dune', 'Port_Amsel', 42.8941, 4.8899, 'Dune Guesthouse',
 'A family guesthouse at the edge of the dunes, a short walk from the beach.',
 '<p>Eight simple rooms, a garden and a big breakfast.</p>',
 NULL, 'Near the beach', 'Dune Path 2', '$$', 60, 'EUR', 7.9, 7.9, 128, NULL,
 1, 0, 0, 0, NULL, 'http://hotels.example/hotel/100002', 'bkn__100002', 'hotel', 'hotels',
 NULL, NULL, 1845775679);

CREATE TABLE Poi_Feature (
  poi_id TEXT, score REAL, is_speciality INTEGER, name TEXT, type TEXT, html_id TEXT);

INSERT INTO Poi_Feature VALUES
('poi_netloft', 9.0, 1, 'Grilled sardines', 'dish', NULL),
('poi_netloft', 7.0, 0, 'Fish soup', 'dish', NULL),
('poi_netloft', 9.95, 0, 'Seafood', 'cuisine', NULL),
('poi_lighthouse', 8.0, 0, 'The lamp and its lens', 'art', 'art_lighthouse_lens'),
('poi_lighthouse', 9.0, 0, 'Landmark', 'supertag', NULL);

-- Pages: sections, a phrasebook, an art page and the articles of the practical categories.
CREATE TABLE Html (
  _id TEXT PRIMARY KEY, name TEXT, type TEXT, locid TEXT, imageid TEXT, contents TEXT,
  article TEXT, properties TEXT, score REAL, snippet TEXT, intro TEXT, ordinal INTEGER);

INSERT INTO Html VALUES
('Port_Amsel_Understand', 'Understand', 'section', 'Port_Amsel', 'Port_Amsel',
 '<h2>Understand</h2><p>Port Amsel is a working harbour first and a resort second. The boats go out before dawn and come back by noon, when the fish market on the quay is busiest.</p><p>Most sights are within a short walk of the harbour.</p>',
 NULL, NULL, 8, 'A working harbour', 'A working harbour first and a resort second.', 1),
('Port_Amsel_History', 'History', 'section', 'Port_Amsel', NULL,
 '<h2>History</h2><p>The first houses stood on the sandy point where the pier now begins. Trade brought the customs house, the warehouses and the lighthouse; the railway later brought the first summer visitors.</p>',
 NULL, NULL, 6, 'From village to port', 'How a fishing village became a harbour town.', 2),
('Lindoria_Culture', 'Culture', 'section', 'Lindoria', 'Lindoria',
 '<h2>Culture</h2><p>Lindorians are proud of their coast: its boats, its songs and its long summer evenings outdoors. Dutch is widely spoken along the coast.</p>',
 NULL, NULL, 7, 'Life on the coast', 'Boats, songs and summer evenings.', 1),
('phrasebook/Dutch', 'Dutch', 'phrasebook', NULL, NULL,
 '<p>Dutch is spoken along the Lindorian coast. A few words go a long way.</p>',
 NULL, NULL, 5, 'Useful words and phrases', NULL, 1),
('art_lighthouse_lens', 'The lamp and its lens', 'art', 'Port_Amsel', 'poi_lighthouse',
 '<p>The lamp room holds a large glass lens made of rings of prisms, which bends the light of a small lamp into a beam seen far out at sea.</p>',
 NULL, '{"museum": "poi_lighthouse"}', 8, 'A lens of glass rings', NULL, 1),
('art_Port_Amsel_gettingaround', 'Getting around', 'article', 'Port_Amsel', NULL, NULL,
 '{"name": "Getting around", "suggestion_json": {"suggestions": [{"title": "On foot", "text": "The old town and the quay are best seen on foot."}, {"title": "By bus", "text": "Bus line 2 runs from the station along the quay to the pier every 20 minutes."}]}}',
 NULL, 4, NULL, NULL, 1),
('art_Port_Amsel_money', 'Money and costs', 'article', 'Port_Amsel', NULL, NULL,
 '{"name": "Money and costs", "suggestion_json": {"suggestions": [{"title": "Paying", "text": "Cards are taken almost everywhere; small cafes may want cash."}, {"title": "Tipping", "text": "Rounding up the bill is the usual tip."}]}}',
 NULL, 3, NULL, NULL, 2),
('art_world', 'World', 'article', 'world', NULL, NULL,
 '{"name": "World", "suggestion_json": {"suggestions": [{"title": "Pick a country", "text": "Each country has its cities, sights, places to eat and places to stay."}]}}',
 NULL, 1, NULL, NULL, 1),
('art_Lindoria', 'Lindoria', 'article', 'Lindoria', NULL, NULL,
 '{"name": "Lindoria", "suggestion_json": {"suggestions": [{"title": "The coast", "text": "Lindoria lies along a low sandy coast of harbour towns, long beaches and dune islands."}, {"title": "When to go", "text": "Summers are warm and dry; spring and autumn are quiet and mild."}]}}',
 NULL, 1, NULL, NULL, 1),
('art_Port_Amsel', 'Port Amsel', 'article', 'Port_Amsel', NULL, NULL,
 '{"name": "Port Amsel", "suggestion_json": {"suggestions": [{"title": "The harbour", "text": "The quay is lined with fish restaurants, and the old customs house is now a museum."}, {"title": "The lighthouse", "text": "The lighthouse on the pier gives the best view of the coast."}]}}',
 NULL, 1, NULL, NULL, 1),
('art_Lindoria_gettingthere', 'Getting there', 'article', 'Lindoria', NULL, NULL,
 '{"name": "Getting there", "suggestion_json": {"suggestions": [{"title": "By train", "text": "Trains from the north reach Port Amsel in a few hours."}, {"title": "By plane", "text": "The nearest airport is an hour inland, with buses to the coast."}]}}',
 NULL, 4, NULL, NULL, 1);

-- Details shown on place, location and tour pages.
CREATE TABLE Property (
  name TEXT, value TEXT, target TEXT, poi_id TEXT, location_id TEXT, tour_id TEXT,
  ordinal INTEGER);

INSERT INTO Property VALUES
('Address', 'Pier Road 1, Port Amsel', NULL, 'poi_lighthouse', NULL, NULL, 1),
('Bus', 'Line 2 to Pier Road', NULL, 'poi_lighthouse', NULL, NULL, 2),
('Price', 'Adults 6 EUR, children 3 EUR', NULL, 'poi_lighthouse', NULL, NULL, 3),
('Website', 'http://lighthouse.example', NULL, 'poi_lighthouse', NULL, NULL, 4),
('Address', 'Quay Street 12, Port Amsel', NULL, 'poi_customs', NULL, NULL, 1),
('Address', 'Quay Street 3, Port Amsel', NULL, 'poi_netloft', NULL, NULL, 1),
('Phone', '+00 555 0101', NULL, 'poi_netloft', NULL, NULL, 2),
('Website', 'http://netloft.example', NULL, 'poi_netloft', NULL, NULL, 3),
('Address', 'Harbour Wall 7, Port Amsel', NULL, 'poi_mole', NULL, NULL, 1),
('Address', 'Anchor Square 5, Port Amsel', NULL, 'poi_anker', NULL, NULL, 1),
('Phone', '+00 555 0202', NULL, 'poi_anker', NULL, NULL, 2),
('Hotel class', '4', NULL, 'poi_anker', NULL, NULL, 3),
('Address', 'Dune Path 2, Port Amsel', NULL, 'poi_dune', NULL, NULL, 1),
('Hotel class', '2', NULL, 'poi_dune', NULL, NULL, 2),
('Website', 'http://portamsel.example', NULL, NULL, 'Port_Amsel', NULL, 1),
('Inclusions', '["Local guide", "Entry to the lighthouse"]', NULL, NULL, NULL, 'tour_harbour_walk', 1),
('Price from', '25 EUR', NULL, NULL, NULL, 'tour_harbour_walk', 2),
('Inclusions', '["Boat trip", "Lunch on the island"]', NULL, NULL, NULL, 'tour_island_boat', 1);

CREATE TABLE Tour (
  _id TEXT PRIMARY KEY, locid TEXT, name TEXT, article TEXT, description TEXT,
  price_retail REAL, price_retail_currency TEXT, price_text TEXT, price_eur REAL,
  price_gbp REAL, price_usd REAL, score REAL, duration_in_days REAL, type TEXT, url TEXT,
  vendor INTEGER, vendor_location TEXT);

INSERT INTO Tour VALUES
('tour_harbour_walk', 'Port_Amsel', 'Harbour walking tour', NULL,
 '<p>A three-hour walk with a local guide: the fish market, the customs house, the quay and the climb up the lighthouse.</p>',
 25, 'EUR', 'from 25 EUR', 25, 22, 27, 8, 0.125, 'walkingtours',
 'http://tours.example/harbour-walk', 1, 'Port_Amsel'),
('tour_island_boat', 'Port_Amsel', 'Boat trip to the dune islands', NULL,
 '<p>Half a day at sea: the boat leaves the north quay in the morning, stops for a walk and lunch on the largest dune island, and is back by mid afternoon.</p>',
 48, 'EUR', 'from 48 EUR', 48, 42, 52, 7, 0.5, 'tours',
 'http://tours.example/island-boat', 1, 'Port_Amsel');

-- Phrasebook. language_id is the phrasebook page id (Html._id).
CREATE TABLE HasLanguage (language_id TEXT, location_id TEXT);
INSERT INTO HasLanguage VALUES ('phrasebook/Dutch', 'Lindoria'), ('phrasebook/Dutch', 'Port_Amsel');

CREATE TABLE PhraseCategory (_id TEXT PRIMARY KEY, name TEXT);
INSERT INTO PhraseCategory VALUES ('basics', 'Basics'), ('eating', 'Eating out');

CREATE TABLE Phrase (
  language_id TEXT, category_id TEXT, ordinal INTEGER, annotation TEXT, english_phrase TEXT,
  spoken_phrase TEXT, written_phrase TEXT);
INSERT INTO Phrase VALUES
('phrasebook/Dutch', 'basics', 1, NULL, 'Hello', 'HAH-loh', 'Hallo'),
('phrasebook/Dutch', 'basics', 2, NULL, 'Thank you', 'dahnk uu vel', 'Dank u wel'),
('phrasebook/Dutch', 'basics', 3, NULL, 'Yes', 'yah', 'Ja'),
('phrasebook/Dutch', 'basics', 4, NULL, 'No', 'nay', 'Nee'),
('phrasebook/Dutch', 'eating', 1, NULL, 'A table for two, please', 'un TAH-fel vor tvay, ahl-stu-BLEEFT', 'Een tafel voor twee, alstublieft'),
('phrasebook/Dutch', 'eating', 2, 'when you are ready to pay', 'The bill, please', 'duh RAY-ke-ning, ahl-stu-BLEEFT', 'De rekening, alstublieft');

-- Search. Each word of a query must prefix-match one term of a snippet; parent is the location
-- a result belongs to (searches inside a city keep only its own results).
CREATE TABLE SearchSnippet (_id INTEGER PRIMARY KEY, snippet TEXT, icon TEXT, url TEXT);
CREATE TABLE search_term (term TEXT, snippet_id INTEGER, parent TEXT, score REAL);
CREATE INDEX search_term_term ON search_term(term);

INSERT INTO SearchSnippet VALUES
(1, 'Lindoria', 'location', '/loc/Lindoria'),
(2, 'Port Amsel', 'location', '/loc/Port_Amsel'),
(3, 'Harbour Lighthouse', 'sightseeing', '/poi/Port_Amsel/poi_lighthouse'),
(4, 'Old Customs House Museum', 'museums', '/poi/Port_Amsel/poi_customs'),
(5, 'The Net Loft', 'eatingout', '/poi/Port_Amsel/poi_netloft'),
(6, 'Cafe Mole', 'eatingout', '/poi/Port_Amsel/poi_mole'),
(7, 'Hotel Ankerplatz', 'hotels', '/poi/Port_Amsel/poi_anker'),
(8, 'Dune Guesthouse', 'hotels', '/poi/Port_Amsel/poi_dune'),
(9, 'Harbour walking tour', 'tour', '/tour/tour_harbour_walk'),
(10, 'Boat trip to the dune islands', 'tour', '/tour/tour_island_boat'),
(11, 'History of Port Amsel', 'section', '/section/Port_Amsel_History'),
(12, 'Dutch Phrasebook', 'phrasebook', '/phrasebook/Dutch');

INSERT INTO search_term VALUES
('lindoria', 1, 'world', 80),
('port', 2, 'Lindoria', 70), ('amsel', 2, 'Lindoria', 70),
('harbour', 3, 'Port_Amsel', 9.5), ('lighthouse', 3, 'Port_Amsel', 9.5),
('old', 4, 'Port_Amsel', 8), ('customs', 4, 'Port_Amsel', 8), ('house', 4, 'Port_Amsel', 8), ('museum', 4, 'Port_Amsel', 8),
('net', 5, 'Port_Amsel', 8.8), ('loft', 5, 'Port_Amsel', 8.8), ('seafood', 5, 'Port_Amsel', 8.8),
('cafe', 6, 'Port_Amsel', 7.2), ('mole', 6, 'Port_Amsel', 7.2),
('hotel', 7, 'Port_Amsel', 8.6), ('ankerplatz', 7, 'Port_Amsel', 8.6),
('dune', 8, 'Port_Amsel', 7.9), ('guesthouse', 8, 'Port_Amsel', 7.9),
('harbour', 9, 'Port_Amsel', 8), ('walking', 9, 'Port_Amsel', 8), ('tour', 9, 'Port_Amsel', 8),
('boat', 10, 'Port_Amsel', 7), ('trip', 10, 'Port_Amsel', 7), ('dune', 10, 'Port_Amsel', 7), ('islands', 10, 'Port_Amsel', 7),
('history', 11, 'Port_Amsel', 6), ('port', 11, 'Port_Amsel', 6), ('amsel', 11, 'Port_Amsel', 6),
('dutch', 12, 'Port_Amsel', 5), ('phrasebook', 12, 'Port_Amsel', 5);

-- Guides that can be downloaded from the world guide (same fields as manifest.json).
CREATE TABLE Guides (
  _id TEXT PRIMARY KEY, name TEXT, path TEXT, timestamp INTEGER, sizebytes INTEGER,
  uncompressed INTEGER, dropped_locs INTEGER, tiles_format TEXT, suggestions_version INTEGER);
INSERT INTO Guides VALUES
('Lindoria', 'Lindoria', 'world/Lindoria', 1700000000, 204800, 614400, 0, 'mbtiles', 1),
('Port_Amsel', 'Port Amsel', 'world/Lindoria/Port_Amsel', 1700000000, 102400, 307200, 0, 'mbtiles', 1);

COMMIT;
