out=$(mktemp)
mvn -q compile exec:java -Dexec.mainClass=ru.torbetra.token.JarStarter -Dexec.args="8765 repo" >$out &
curl -s --retry-connrefused --retry 300 --retry-delay 1 'localhost:8765?token=' | grep -q scopes=repo || kill $!
curl 'localhost:8765?token=abc'
wait
grep -qx abc $out && echo '1 passed, 0 failed'
