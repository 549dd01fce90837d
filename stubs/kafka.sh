#!/usr/bin/env bash
# Kafka broker 启动脚本 (不是替身): 真实的 org.apache.kafka:kafka_2.13:3.9.1, 由Maven取自Maven Central,
# 以KRaft单节点在 127.0.0.1:9092 后台启动, 供围栏通知监听 (KafkaConsume) 使用。
# 用法: bash stubs/kafka.sh        数据与日志在 ${KAFKA_HOME_DIR:-/tmp/syn-kafka}
set -euo pipefail
cd "$(dirname "$0")/.."
dir=${KAFKA_HOME_DIR:-/tmp/syn-kafka}
mkdir -p "$dir"
if (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; then
	echo "kafka 已在 127.0.0.1:9092 运行"
	exit 0
fi
mvn -B -q -f stubs/kafka/pom.xml dependency:build-classpath -Dmdep.outputFile="$dir/classpath.txt"
cp=$(cat "$dir/classpath.txt")
cat > "$dir/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$dir/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
auto.create.topics.enable=true
PROPS
if [ ! -f "$dir/data/meta.properties" ]; then
	java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" -c "$dir/server.properties"
fi
nohup java -Xmx512m -cp "$cp" kafka.Kafka "$dir/server.properties" > "$dir/kafka.log" 2>&1 &
echo $! > "$dir/kafka.pid"
for _ in $(seq 60); do
	if (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; then
		echo "kafka 已启动: 127.0.0.1:9092 (pid $(cat "$dir/kafka.pid"), 日志 $dir/kafka.log)"
		exit 0
	fi
	sleep 1
done
echo "kafka 启动失败, 见 $dir/kafka.log" >&2
exit 1
