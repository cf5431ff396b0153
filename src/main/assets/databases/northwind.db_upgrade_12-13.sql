insert into upgrades values(13);
