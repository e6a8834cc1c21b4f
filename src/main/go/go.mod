module m3u8loader

go 1.19
