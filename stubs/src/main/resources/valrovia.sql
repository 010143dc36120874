-- Stand-in data for the Valrovia server: each attached database is a schema of the one catalog.
ATTACH DATABASE ':memory:' AS [Valrovia];
ATTACH DATABASE ':memory:' AS [BIM];

CREATE TABLE [Valrovia].[Saved Queries] (
    [Name] TEXT NOT NULL,
    [Description] TEXT,
    [CQL] TEXT NOT NULL,
    [REST API URL] TEXT,
    [API Result Format] TEXT,
    [Type] TEXT,
    [Deleted] DATETIME
);

INSERT INTO [Valrovia].[Saved Queries] VALUES
    ('BIM Recursive', 'Every element of the BIM model with its depth in the tree',
     'WITH [Tree]([Id], [Name], [Level]) AS (SELECT [Id], [Name], 0 FROM [BIM].[Elements] WHERE [Parent Id] IS NULL UNION ALL SELECT e.[Id], e.[Name], t.[Level] + 1 FROM [BIM].[Elements] e JOIN [Tree] t ON e.[Parent Id] = t.[Id]) SELECT [Id], [Name], [Level] FROM [Tree]',
     'API/BIM/BIM Recursive', 'JSON', 'QUERY', NULL),
    ('BIM Elements', 'The elements of the BIM model',
     'SELECT [Id], [Name], [Weight], [Installed], [Active], [Thumbnail] FROM [BIM].[Elements]',
     'API/BIM/Elements', 'JSON', 'QUERY', NULL),
    ('Old Elements', 'Replaced by BIM Elements',
     'SELECT [Id], [Name] FROM [BIM].[Elements]',
     'API/BIM/Old Elements', 'JSON', 'QUERY', '2024-01-10 09:00:00');

CREATE TABLE [BIM].[Elements] (
    [Id] INTEGER NOT NULL PRIMARY KEY,
    [Parent Id] INTEGER,
    [Name] TEXT NOT NULL,
    [Weight] DOUBLE,
    [Installed] DATETIME,
    [Active] BOOLEAN,
    [Thumbnail] BLOB
);

INSERT INTO [BIM].[Elements] VALUES
    (1, NULL, 'Site', 1250000.5, '2023-03-01 08:00:00', 1, X'89504E47'),
    (2, 1, 'Building A', 840000.25, '2023-06-15 14:30:00', 1, X'FFD8FF'),
    (3, 2, 'Floor 1', 120000, '2023-09-20 09:45:00', 0, NULL),
    (4, 2, 'Floor 2', NULL, NULL, NULL, NULL);
