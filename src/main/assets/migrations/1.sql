-- Tables that the sign-out's SQL empties and that no model class defines.
CREATE TABLE IF NOT EXISTS Photo (_id INTEGER PRIMARY KEY AUTOINCREMENT);
CREATE TABLE IF NOT EXISTS WarehouseEntity (_id INTEGER PRIMARY KEY AUTOINCREMENT);
