#!/usr/bin/env bash
# Starts a single-node Kafka broker (KRaft) on localhost:9092 in the background, with a fresh log dir
# under broker/target/ (stopping one it started before), and waits until the port answers; "stop"
# ends it by its pid; "read TOPIC" prints what the topic holds.
# Usage, from anywhere: bash broker/kafka.sh start|stop|read TOPIC
set -eu
cd "$(dirname "$0")/.."
dir=broker/target
case "${1:-start}" in
start)
	# a broker this script started before is stopped first: every start is fresh
	[ -f $dir/broker.pid ] && bash broker/kafka.sh stop
	mkdir -p $dir
	mvn -q -B -f broker/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$dir/classpath.txt"
	cp=$(cat $dir/classpath.txt)
	rm -rf $dir/kafka-logs
	id=$(java -cp "$cp" kafka.tools.StorageTool random-uuid 2>/dev/null)
	java -cp "$cp" kafka.tools.StorageTool format -t "$id" -c broker/server.properties >$dir/format.log 2>&1
	nohup java -cp "$cp" kafka.Kafka broker/server.properties >$dir/broker.log 2>&1 &
	echo $! >$dir/broker.pid
	for i in $(seq 60); do
		if (echo >/dev/tcp/localhost/9092) 2>/dev/null; then
			echo "Kafka broker up on localhost:9092 (pid $(cat $dir/broker.pid))"
			exit 0
		fi
		sleep 1
	done
	echo "Kafka broker did not start; see $dir/broker.log" >&2
	exit 1
	;;
read)
	java -cp "$(cat $dir/classpath.txt)" org.apache.kafka.tools.consumer.ConsoleConsumer --bootstrap-server localhost:9092 \
		--topic "$2" --from-beginning --timeout-ms 5000 2>/dev/null || true
	;;
stop)
	pid=$(cat $dir/broker.pid 2>/dev/null) || { echo "no broker pid in $dir" >&2; exit 0; }
	kill "$pid" 2>/dev/null || true
	for i in $(seq 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
	kill -9 "$pid" 2>/dev/null || true
	rm -f $dir/broker.pid
	echo "Kafka broker stopped"
	;;
esac
